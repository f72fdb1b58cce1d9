/*
 * Hosts one fragment container and a navigation drawer, and switches which screen fills that
 * container. The agenda screen is added on first creation. Drawer rows replace the top-level
 * screen after clearing the back stack. Event and payment detail screens are pushed onto the back
 * stack, so Back returns to the list that opened them. The drawer toggle created in setupDrawer is
 * shared by the lifecycle, menu and back handlers, and the agenda fragment is found by its tag so
 * date picker results can be forwarded to it.
 */
package br.com.lanvitec.view;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.NavigationDrawerAdapter;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.Payment;
import br.com.lanvitec.util.BiometricAuthManager;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.view.fragment.AgendaFragment;
import br.com.lanvitec.view.fragment.ContactsFragment;
import br.com.lanvitec.view.fragment.EventDetailFragment;
import br.com.lanvitec.view.fragment.PaymentDetailFragment;
import br.com.lanvitec.view.fragment.PaymentFragment;

import com.bumptech.glide.Glide;

import java.util.Calendar;

/**
 * Main activity of the application
 */
public class MainActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        DatePickerDialog.OnDateSetListener,
        AgendaFragment.OnEventDetailListener,
        PaymentFragment.OnPaymentDetailListener {

    View.OnClickListener onClickListener = null;
    private DrawerLayout mDrawerLayout;
    /**
     * Created in setupDrawer during onCreate, so onPostCreate, onConfigurationChanged,
     * onOptionsItemSelected and the icon helpers all depend on onCreate having run first.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Custom title view inside the toolbar; setTitle checks it for null instead of assuming the
     * layout has it.
     */
    private TextView mToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // clear agenda date from preferences
        CommonUtils.clearCurrentAgendaDateFromPrefs(this);

        // add the AgendaFragment to the container only if there is no previous instance
        if (savedInstanceState == null) {
            // The tag given here is the one onDateSet later uses to find this fragment.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new AgendaFragment(), AgendaFragment.TAG)
                    .commit();
        }

        // setup toolbar as the support action bar to assure consistency across the app
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // This must come before the getSupportActionBar calls below, which would otherwise have no
        // action bar to configure.
        setSupportActionBar(toolbar);

        mToolbarTitle = (TextView)findViewById(R.id.toolbar_title);

        // Turns on the home button that the drawer toggle listens to in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // show main menu setup
        setupDrawer();

        // check for biometric enrollment
        BiometricAuthManager manager = BiometricAuthManager.getInstance();
        manager.presentEnrollment(this, null);
    }

    /**
     * Needs setContentView to have run, since every view is looked up here. The account email is
     * read once and drives the logo, the sport center name and the drawer rows.
     */
    private void setupDrawer() {
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.wq_olive_bg));
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The open and close strings are accessibility descriptions for the toggle. The anonymous
        // subclass only adds a screen-view record when the drawer opens, before calling super.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                CommonUtils.trackScreenView("Sidebar", MainActivity.this);
                super.onDrawerOpened(drawerView);
            }
        };

        // set the drawable toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        String email = CommonUtils.getCurrentAccountEmail(this);

        // setup sportcenter logo on main menu
        ImageView imageView = (ImageView)findViewById(R.id.logo_on_drawer);
        String url = CommonUtils.getSportCenterLogoUrl(email, this);
        // The logo is only loaded for a non-empty URL and an existing view. Otherwise the image
        // view keeps whatever the layout gives it. While loading, the bundled logo is shown as a
        // placeholder.
        if (url != null && !url.isEmpty() && imageView != null) {
            Glide.with(this)
                    .load(url)
                    .fitCenter()
                    .placeholder(R.drawable.wq_logo)
                    .fallback(R.drawable.wq_logo)
                    .into(imageView);
        }

        // setup sportcenter name on main menu
        TextView textView = (TextView)findViewById(R.id.drawer_sc_name);
        String name = CommonUtils.getSportCenterName(email, this);
        textView.setText(name);

        // setup the list of options
        ListView drawerList = (ListView) mDrawerLayout.findViewById(R.id.drawer_action_list);
        // Each row view made by this adapter must carry an Integer string resource id as its tag,
        // because onItemClick casts the tag and switches on it.
        drawerList.setAdapter(new NavigationDrawerAdapter(email, this));
        drawerList.setOnItemClickListener(this);

        // set app version
        TextView versionLabel = (TextView) findViewById(R.id.versionLabel);
        versionLabel.setText("Vers\u00e3o 1.7.3");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(config);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home click only while its drawer indicator is shown. When
        // disableDrawerIcon has turned it off, the click goes to the default handling instead.
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String email = CommonUtils.getCurrentAccountEmail(this);
        // This throws if a row has no Integer tag. The value is compared against the string ids
        // used as action keys below.
        int actionType = (Integer) view.getTag();

        switch (actionType) {
            case R.string.drawer_action_agenda: {
                // reset fragments
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // open the Agenda screen
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, new AgendaFragment(), AgendaFragment.TAG)
                        .commit();

                // after changing the screen, close the drawer menu
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                return;
            }

            // If contacts are disabled for the sport center, the case breaks without any change,
            // and the drawer stays open.
            case R.string.drawer_action_contacts: {
                // check if sc allows the contacts screen
                if (!CommonUtils.isContactsDisabledForSportCenter(email, this)) {
                    // reset fragments
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // open the Contacts screen
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, new ContactsFragment(), ContactsFragment.TAG)
                            .commit();

                    // after changing the screen, close the drawer menu
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    return;
                }
                break;
            }

            // Same pattern as contacts. When payments are disabled nothing happens and the drawer
            // stays open. Being the last case, it needs no break.
            case R.string.drawer_action_pagamentos: {
                // check if sc allows the payment screen
                if (!CommonUtils.isPaymentDisabledForSportCenter(email, this)) {
                    // reset fragments
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // open the Payments screen
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, new PaymentFragment(), PaymentFragment.TAG)
                            .commit();

                    // after changing the screen, close the drawer menu
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The agenda is found only while it is attached. After a drawer action has replaced it
        // with contacts or payments, the lookup returns null and the chosen date is dropped. The
        // month is zero-based, as DatePicker reports it.
        AgendaFragment fragment = (AgendaFragment) fragmentManager.findFragmentByTag(AgendaFragment.TAG);
        if (fragment != null) {
            fragment.onDateSet(view, year, month, dayOfMonth);
        }
    }

    @Override
    public void OnEventDetailClick(Event event, Calendar calendar, Court court) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replacing with a back stack entry lets Back restore the agenda fragment that raised the
        // click.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.container, EventDetailFragment.newInstance(event, calendar, court), EventDetailFragment.TAG);
        fragmentTransaction.addToBackStack(EventDetailFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Super pops the top back stack entry or finishes the activity. The drawer indicator is
        // then turned back on in case a pushed screen had hidden it.
        super.onBackPressed();

        enableDrawerIcon();
    }

    public void enableDrawerIcon() {
        // The check makes repeated calls harmless. The toggle switches between the drawer icon and
        // the up arrow.
        if (!mDrawerToggle.isDrawerIndicatorEnabled()) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    public void disableDrawerIcon() {
        // Hiding the indicator makes the home button stop opening the drawer, as
        // onOptionsItemSelected shows.
        if (mDrawerToggle.isDrawerIndicatorEnabled()) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    /**
     * This overloads the inherited setTitle with a String parameter rather than overriding it, and
     * writes to the custom toolbar text view instead of the action bar title.
     */
    public void setTitle(String textTitle) {
        if (mToolbarTitle != null) {
            mToolbarTitle.setText(textTitle);
        }
    }

    @Override
    public void OnPaymentClick(Payment payment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Mirrors OnEventDetailClick: the detail screen replaces the payment list and is added to
        // the back stack, so Back returns to the list.
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction()
                .replace(R.id.container, PaymentDetailFragment.newInstance(payment), PaymentDetailFragment.TAG);
        fragmentTransaction.addToBackStack(PaymentDetailFragment.TAG);
        fragmentTransaction.commit();
    }
}
