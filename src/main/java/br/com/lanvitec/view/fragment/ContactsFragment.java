/*
 * Shows customers and instructors together in one alphabetical, indexable list with a search
 * action in the menu. When the activity is created, a GET to /customers is enqueued on OkHttp;
 * inside its background callback /instructors is fetched synchronously, each contact is flagged
 * "off" or "on", the two are merged and sorted by name, and the result is posted to the UI thread
 * to build the list. mFetchTask holds the call in flight, so a second fetch cannot start and
 * onDestroy can cancel it. The search item stays hidden until a non-empty list arrives, and typed
 * text filters the adapter.
 */
package br.com.lanvitec.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.ContactsAlphabeticalAdapter;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.NetworkManager;
import br.com.lanvitec.view.MainActivity;
import br.com.lanvitec.view.widget.IndexableListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ContactsFragment extends Fragment
        implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    public static String TAG = "ContactsFragment";
    private SearchView mSearchView;
    private IndexableListView mListView;
    private Menu mActionMenu;
    /**
     * Non-null from enqueue until onFetchResponse or onFetchCancelled clears it.
     */
    private Call mFetchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonUtils.trackScreenView("Contacts", getActivity());

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_contact_title));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        runFetchTask();
    }

    private void runFetchTask() {
        if (mFetchTask != null) return;

        executeFetchRequest();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_contacts, menu);
        mActionMenu = menu;

        MenuItem searchItem = menu.findItem(R.id.action_search);

        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setOnQueryTextListener(this);
        // The hint is wrapped in a white font tag so it shows as white text.
        mSearchView.setQueryHint(Html.fromHtml("<font color = #FFFFFF>" + getResources().getString(R.string.search_contact_query) + "</font>"));

        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        // setupListView shows it again, but only if the menu already exists when the contacts
        // arrive.
        searchItem.setVisible(false);    // hides searchbox while loading data

        updateAccountLogoImage();
    }

    private void updateAccountLogoImage() {
        if (mActionMenu == null) return;
        MenuItem accountItem = mActionMenu.findItem(R.id.action_account);
        CommonUtils.loadAccountLogoImage(this, accountItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearSearchView();

        // Cancelling the call stops OkHttp's callback work; onFetchCancelled then clears the
        // field, and its view updates return early once getView() is null.
        if (mFetchTask != null) {
            mFetchTask.cancel();
            onFetchCancelled();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Needs a focused view in the activity, since closeKeyboard reads its window token;
        // returning true marks the submit as handled.
        closeKeyboard(getActivity().getCurrentFocus());
        return true;
    }

    private void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // mListView stays null until the first fetch finishes, so text typed earlier filters
        // nothing.
        if (mListView != null) {
            ContactsAlphabeticalAdapter adapter = (ContactsAlphabeticalAdapter) mListView.getAdapter();
            if (adapter != null) {
                adapter.getFilter().filter(newText);
            }
        }
        return true;
    }

    /**
     * Each call makes a new adapter; the empty view set here is what the ListView shows when the
     * list has no rows.
     */
    public void setupListView(List<Contact> contacts) {
        if (getView() == null) {
            return;
        }

        ContactsAlphabeticalAdapter contactsListAdapter = new ContactsAlphabeticalAdapter(getActivity(), contacts);

        mListView = (IndexableListView) getView().findViewById(R.id.contacts_list);
        mListView.setEmptyView(getView().findViewById(R.id.contact_list_empty_view));
        mListView.setAdapter(contactsListAdapter);
        mListView.setFastScrollAlwaysVisible(true);
        mListView.setFastScrollEnabled(true);

        if (mActionMenu != null && contacts.size() > 0) {
            mActionMenu.findItem(R.id.action_search).setVisible(true);
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item){
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item){
        // Clears any typed query when the search field closes, so it does not linger when search
        // is opened again.
        clearSearchView();
        return true;
    }

    private void clearSearchView() {
        if (mSearchView != null && mSearchView.getQuery() != null && mSearchView.getQuery().length() > 0) {
            mSearchView.setQuery("", false);
        }
    }

    private void executeFetchRequest() {
        NetworkManager netMan = NetworkManager.getInstance();

        showProgress(true);

        // NetworkManager's timestamp is appended as the whole query string of the URL.
        String timeStamp = netMan.getTimeStamp();
        Request request = new Request.Builder()
                .url(netMan.getBaseURL() + "/customers?" + timeStamp)
                .get()
                .build();

        OkHttpClient client = netMan.getClient();
        mFetchTask = client.newCall(request);
        // enqueue runs the callbacks on an OkHttp background thread, not the UI thread.
        mFetchTask.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported as an empty list, so it looks the same to the user
                // as having no contacts.
                if (getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFetchResponse(new ArrayList<Contact>());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<Contact> contacts;

                try {
                    if (response.isSuccessful()) {
                        Gson gson = new Gson();
                        Type t = new TypeToken<ArrayList<Contact>>() {
                        }.getType();

                        contacts = gson.fromJson(response.body().charStream(), t);
                        for (Contact customer : contacts) {
                            // Each customer is flagged "off" so the list and later dialogs can
                            // tell customers from instructors.
                            customer.setInstructor("off");
                        }

                        String timeStamp = NetworkManager.getInstance().getTimeStamp();
                        Request request = new Request.Builder()
                                .url(NetworkManager.getInstance().getBaseURL() + "/instructors?" + timeStamp)
                                .get()
                                .build();

                        OkHttpClient client = NetworkManager.getInstance().getClient();
                        // A blocking execute is allowed here because this code already runs on the
                        // background callback thread.
                        Response instructorsResponse = client.newCall(request).execute();

                        // When the instructors request fails with an error status, the customers
                        // alone are kept; any exception in either step throws away both and yields
                        // an empty list.
                        if(instructorsResponse.isSuccessful()){

                            gson = new Gson();

                            List<Contact> instructors = gson.fromJson(instructorsResponse.body().charStream(), t);
                            for (Contact instructor : instructors) {
                                instructor.setInstructor("on");
                            }

                            contacts.addAll(instructors);
                        }
                        instructorsResponse.close();
                    } else {
                        contacts = new ArrayList<>();
                    }
                } catch (Exception e) {
                    contacts = new ArrayList<>();
                }
                response.close();

                // Case-insensitive order puts "ana", "bruno" and "Carla" in that order, where
                // plain compareTo would put "Carla" first.
                Collections.sort(contacts, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact object1, Contact object2) {
                        return String.CASE_INSENSITIVE_ORDER.compare(object1.getName(), object2.getName());
                    }
                });

                // Called on the background thread; onFetchResponse moves the UI work to the main
                // thread.
                onFetchResponse(contacts);
            }
        });
    }

    private void onFetchResponse(List<Contact> data) {
        // Cleared before the detach check so the field is reset even if the fragment is gone.
        mFetchTask = null;
        if (getActivity() == null) return;
        // Both showProgress and setupListView touch views, so they run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                setupListView(data);
            }
        });
    }

    /**
     * Runs on the caller's thread, here onDestroy, and ends with an empty list in place of any
     * result.
     */
    private void onFetchCancelled() {
        mFetchTask = null;
        showProgress(false);
        setupListView(new ArrayList<Contact>());
    }

    public void showProgress(boolean show) {
        if (getView() == null) return;

        View progressBar = getView().findViewById(R.id.contacts_loading_progress);
        View listView = getView().findViewById(R.id.contacts_list);
        View emptyView = getView().findViewById(R.id.contact_list_empty_view);

        // Does nothing unless all three views exist in the layout.
        if (progressBar == null || listView == null || emptyView == null) return;

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

}
