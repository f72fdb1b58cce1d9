/*
 * Shows one event's details: its date, court, timing, optional sport, type, barbecue and
 * confirmation flags, price, comment and a list of participants. Each participant row has phone,
 * mail and chat icons, and tapping one opens a confirm dialog that starts the dialer, an e-mail
 * chooser or a wa.me link. The event, date and court are set by newInstance and also kept as
 * arguments, so onCreate can rebuild them when the system re-creates the fragment. While the
 * fragment is resumed the activity's drawer icon is hidden, and onPause shows it again.
 */
package br.com.lanvitec.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.EventDetailsParticipantsAdapter;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.view.MainActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EventDetailFragment extends Fragment{

    public static String TAG = EventDetailFragment.class.getSimpleName();
    private Event mEvent;
    private Court mLocation;
    private Calendar mDate;

    /**
     * Set in onCreateOptionsMenu so updateAccountLogoImage can find the account item; it stays
     * null until the menu is created.
     */
    private Menu mActionMenu;

    /**
     * Holds the participants adapter, and every icon click handler reads its contact back from it
     * by position, so setupListView must have run before any click arrives.
     */
    private ListView mListView;

    public EventDetailFragment()
    {
    }

    /**
     * The event, date and court are assigned here and kept in the arguments, from which onCreate
     * sets up a fragment that the system re-creates. onCreateView reads all three without null
     * checks.
     */
    public static EventDetailFragment newInstance(Event event, Calendar date, Court location) {
        EventDetailFragment fragment = new EventDetailFragment();
        fragment.setEventDetails(event,date, location);
        Bundle args = new Bundle();
        args.putString("event", new Gson().toJson(event));
        args.putSerializable("date", date);
        args.putString("location", new Gson().toJson(location));
        fragment.setArguments(args);
        return fragment;
    }

    private void setEventDetails(Event event, Calendar date, Court location) {
        mEvent = event;
        mDate = date;
        mLocation = location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built by newInstance already has its fields set. Only a re-created one, whose
        // fields are null, rebuilds them: the event and court from their Gson JSON and the date
        // from the Serializable Calendar.
        if (mEvent == null) {
            setEventDetails(new Gson().fromJson(getArguments().getString("event"), Event.class),
                    (Calendar) getArguments().getSerializable("date"),
                    new Gson().fromJson(getArguments().getString("location"), Court.class));
        }
        CommonUtils.trackScreenView("Event Details", getActivity());
        // Without this, onCreateOptionsMenu is never called for this fragment and the account logo
        // is not loaded.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The day of month is zero-padded (5 becomes "05"). The weekday name, in the default
        // locale, is uppercased and has "-FEIRA" removed. The month name is uppercased and joined
        // with ", " to the four-digit year.
        View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
        ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_event_detail_title));

        ((TextView) view.findViewById(R.id.event_detail_day_number)).setText(String.format("%02d", mDate.get(Calendar.DAY_OF_MONTH)));
        ((TextView) view.findViewById(R.id.event_detail_day_text)).setText(mDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toUpperCase().replace("-FEIRA", ""));
        ((TextView) view.findViewById(R.id.event_detail_month_year)).setText(mDate.getDisplayName(Calendar.MONTH, Calendar.LONG,Locale.getDefault()).toUpperCase()+", "+String.format("%04d", mDate.get(Calendar.YEAR)));
        ((TextView) view.findViewById(R.id.event_detail_location)).setText(CommonUtils.getCourtNaming(mLocation));

        ((TextView) view.findViewById(R.id.event_detail_timing)).setText(CommonUtils.getTimingString(mEvent));

        // The sport row starts hidden in the layout and is made visible only when a sport is set.
        if(mEvent.getSelectSport()!= null)
        {
            View sportContainer = view.findViewById(R.id.event_detail_sport_container);
            sportContainer.setVisibility(View.VISIBLE);
            ((TextView) sportContainer.findViewById(R.id.event_detail_sport)).setText(CommonUtils.getSportVarietyTitle(mEvent.getSelectSport()));
        }

        // A null naming is shown as an empty string, so the label is blank rather than failing.
        String typeNaming = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent);
        ((TextView) view.findViewById(R.id.event_detail_type_text)).setText(typeNaming != null?typeNaming:"");


        TextView barbecueText = (TextView) view.findViewById(R.id.event_detail_barbecue_text);
        ImageView barbecueImg = (ImageView) view.findViewById(R.id.event_detail_barbecue_img);
        // Both the text's enabled state and the icon variant show whether a barbecue maker is
        // available.
        if(mEvent.isBarbecueMakerAvailable()){
            barbecueText.setEnabled(true);
            barbecueImg.setImageResource(R.drawable.barbecue_icon);

        }else {
            barbecueText.setEnabled(false);
            barbecueImg.setImageResource(R.drawable.barbecue_icon_disabled);
        }

        TextView confirmedText = (TextView) view.findViewById(R.id.event_detail_confirmed_text);
        ImageView confirmedImg = (ImageView) view.findViewById(R.id.event_detail_confirmed_img);

        // Only a status equal to "confirmed", ignoring case, turns the confirmed indicator on. A
        // null, empty or any other status shows the disabled icon.
        if(mEvent.getStatus()!= null && !mEvent.getStatus().isEmpty() && mEvent.getStatus().equalsIgnoreCase("confirmed"))
        {
            confirmedText.setEnabled(true);
            confirmedImg.setImageResource(R.drawable.confirmed_icon);
        }else {
            confirmedText.setEnabled(false);
            confirmedImg.setImageResource(R.drawable.confirmed_icon_disabled);
        }

        TextView priceText = (TextView) view.findViewById(R.id.event_detail_price_text);
        String price = mEvent.getPrice();
        if(price!= null && !price.isEmpty()) {
            // Every dot becomes a comma, and "R$" is added when it is missing: "10.50" gives
            // "R$10,50", while "R$10.50" gives "R$10,50" with no second prefix. A null or empty
            // price shows "R$0,00".
            priceText.setText(price.contains("R$")?price.replace(".",","):"R$"+price.replace(".",","));
        }else priceText.setText("R$0,00");

        TextView obsText = (TextView) view.findViewById(R.id.event_detail_obs_text);
        String comment = mEvent.getComment();
        obsText.setText((comment!= null && !comment.isEmpty())?comment: getString(R.string.event_detail_none_msg));

        // The participants list is filled last, once the inflated view holds the list view.
        setupListView(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_event_detail, menu);
        mActionMenu = menu;
        updateAccountLogoImage();
    }

    private void updateAccountLogoImage() {
        if (mActionMenu == null) {
            return;
        }
        MenuItem item = mActionMenu.findItem(R.id.action_account);
        CommonUtils.loadAccountLogoImage(this,item);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();

        // The action bar's up/home button acts like the back button. Any other item goes to the
        // default handling.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the number in a formatted form, but dials only the digit string. A Call button is
     * added only when a SIM is ready, and Cancel is always present.
     */
    public void showPhoneContactDialog(String phone) {

        String msg;

        phone = phone.trim();
        // All non-digits are removed. A number longer than nine digits that does not start with 0
        // gets a leading 0, so "11987654321" becomes "011987654321".
        phone = phone.replaceAll("\\D+","");
        if(!phone.startsWith("0") && phone.length()>9) phone= "0"+phone;
        String phoneFormatted ="";
        boolean hasClosingParenthesis = false;
        // Digits are prepended from the right, with j counting how many have been placed. The 12
        // digits "011987654321" build "-4321" at j=4, then ") 98765-4321" at j=9 with i=3, and
        // finally "(011) 98765-4321". The 8 digits "33334444" give only "3333-4444".
        for (int i =phone.length()-1,j=1;i>=0;i--,j++)
        {
            char digit = phone.toCharArray()[i];
            phoneFormatted = digit+phoneFormatted;

            // The ") " separator is added only when exactly three digits remain to its left
            // (i==3). That happens after 8 placed digits for an 11-digit string or after 9 for a
            // 12-digit one. The "(" is added at index 0 only if ") " was inserted.
            if(j==4)
                phoneFormatted = "-"+phoneFormatted;
            else if(j==8 && i==3)
            {
                phoneFormatted = ") "+phoneFormatted;
                hasClosingParenthesis=true;
            }
            else if(j==9 && i==3)
            {
                phoneFormatted = ") "+phoneFormatted;
                hasClosingParenthesis=true;
            }
            else if(hasClosingParenthesis&& i==0)
            {
                phoneFormatted = "("+phoneFormatted;
            }
        }

        msg = getString(R.string.event_detail_number_msg)+" "+phoneFormatted;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Without a ready SIM the dialog only shows the number with a Cancel button.
        if(isTelephonyEnabled()) {
            // This is the digit-only number, including any leading 0 that was added. ACTION_DIAL
            // only fills in the dialer, and the user still places the call.
            final String cleanPhone = phone;
            dialogBuilder.setPositiveButton(R.string.dialog_message_call, new DialogInterface.OnClickListener() {
                @SuppressLint("MissingPermission")

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommonUtils.trackEvent("User", "Call Contact Click - Event Details", getActivity());
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:" + cleanPhone));
                    startActivity(i);
                }
            });
        }


        dialogBuilder.setNegativeButton(R.string.dialog_message_cancel, null);
        dialogBuilder.setMessage(msg);
        // The message view is looked up after show(), once the dialog's content exists, and its
        // text is then centered.
        AlertDialog dialog = dialogBuilder.show();
        TextView msgText = (TextView) dialog.findViewById(android.R.id.message);
        msgText.setGravity(Gravity.CENTER);
    }

    /**
     * Returns silently when the address has no "@". The mailto Uri uses the address as passed in,
     * and OnMailClick passes it already trimmed.
     */
    public void showEmailDialog(final String email)
    {
        if(!email.contains("@"))
            return;

        String msg = getString(R.string.event_detail_email_msg)+" "+email.trim();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // E-mail needs no SIM, so the Send button shows whatever the SIM state.
        dialogBuilder.setPositiveButton(R.string.dialog_message_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.trackEvent("User", "Send Email Click - Event Details", getActivity());
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",email, null));
                startActivity(Intent.createChooser(intent, getString(R.string.event_detail_email_chooser_msg)));
            }
        });


        dialogBuilder.setNegativeButton(R.string.dialog_message_cancel, null);
        dialogBuilder.setMessage(msg);
        AlertDialog dialog = dialogBuilder.show();
        TextView dialogMsg = (TextView) dialog.findViewById(android.R.id.message);
        dialogMsg.setGravity(Gravity.CENTER);


    }

    /**
     * True only when a TelephonyManager is available and the SIM state is READY. An absent, locked
     * or unknown SIM hides the Call button.
     */
    private boolean isTelephonyEnabled(){
        TelephonyManager telMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr != null && telMgr.getSimState() ==
                TelephonyManager.SIM_STATE_READY;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the fragment is detached. This hides the drawer icon, and onPause restores
        // it, so the two calls stay paired.
        if (getActivity() != null)
            ((MainActivity) getActivity()).disableDrawerIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null)
            ((MainActivity) getActivity()).enableDrawerIcon();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setupListView(View view)
    {
        // Returns early without a view or an event, which leaves mListView unset.
        if(view == null || mEvent== null )
            return;

        // Each icon's tag must hold its row position as an Integer, because the handler unboxes it
        // and looks up that row's contact.
        View.OnClickListener phoneImgClickListener = new View.OnClickListener() {
            public void onClick(final View v) {
                int position = (Integer) v.getTag();
                OnPhoneClick(position);
            }
        };

        View.OnClickListener mailImgClickListener = new View.OnClickListener() {
            public void onClick(final View v) {

                int position = (Integer) v.getTag();
                OnMailClick(position);
            }
        };

        View.OnClickListener whatsappImgClickListener = new View.OnClickListener() {
            public void onClick(final View v) {

                int position = (Integer) v.getTag();
                OnWhatsappClick(position);
            }
        };

        // Customers are listed first, then instructors, and positions index into this combined
        // order. A contact present in both lists appears twice.
        List<Contact> participants = new ArrayList<>();

        if(mEvent.getCustomers()!= null && !mEvent.getCustomers().isEmpty())
            participants.addAll(mEvent.getCustomers());

        if(mEvent.getInstructors()!= null && !mEvent.getInstructors().isEmpty())
            participants.addAll(mEvent.getInstructors());

        EventDetailsParticipantsAdapter listAdapter = new EventDetailsParticipantsAdapter(getActivity(),participants,phoneImgClickListener,mailImgClickListener,whatsappImgClickListener);
        mListView = (ListView) view.findViewById(R.id.event_detail_list_view);
        mListView.setAdapter(listAdapter);

    }

    /**
     * The mobile number is preferred and the landline is used as a fallback. If both are null or
     * empty, nothing happens and nothing is tracked.
     */
    private void OnPhoneClick(int position)
    {
        String mobilePhone = ((EventDetailsParticipantsAdapter) mListView.getAdapter()).getItem(position).getMobilePhone();
        if(mobilePhone!= null && mobilePhone.length()> 0) {
            CommonUtils.trackEvent("User", "Show Call Contact Dialog - Event Details", getActivity());
            showPhoneContactDialog(mobilePhone);
        }else
        {
            String phone = ((EventDetailsParticipantsAdapter) mListView.getAdapter()).getItem(position).getPhone();
            if(phone!= null && phone.length()> 0) {
                CommonUtils.trackEvent("User", "Show Call Contact Dialog - Event Details", getActivity());
                showPhoneContactDialog(phone);
            }
        }
    }

    /**
     * A null or empty e-mail does nothing, and an address without "@" is dropped later by
     * showEmailDialog.
     */
    private void OnMailClick(int position)
    {
        String email = ((EventDetailsParticipantsAdapter) mListView.getAdapter()).getItem(position).getEmail();
        if(email!= null && email.length()> 0) {
            CommonUtils.trackEvent("User", "Show Email Dialog - Event Details", getActivity());
            showEmailDialog(email.trim());
        }
    }

    /**
     * Uses the same mobile-first fallback as OnPhoneClick. If neither number is present, no dialog
     * is shown.
     */
    private void OnWhatsappClick(int position) {
        String mobilePhone = ((EventDetailsParticipantsAdapter) mListView.getAdapter()).getItem(position).getMobilePhone();
        if (mobilePhone != null && mobilePhone.length() > 0) {
            CommonUtils.trackEvent("User", "Show Whatsapp Dialog - Event Details", getActivity());
            showWhatsAppContactDialog(mobilePhone);
        } else {
            String phone = ((EventDetailsParticipantsAdapter) mListView.getAdapter()).getItem(position).getPhone();
            if (phone != null && phone.length() > 0) {
                CommonUtils.trackEvent("User", "Show Whatsapp Dialog - Event Details", getActivity());
                showWhatsAppContactDialog(phone);
            }
        }
    }

    /**
     * Non-digits are removed, at most one leading 0 is dropped and "+55" is prefixed. For example,
     * "(011) 98765-4321" gives "011987654321", then "11987654321", then "+5511987654321". This
     * same string is both shown in the dialog and used in the link.
     */
    public void showWhatsAppContactDialog(String phone)
    {
        String msg;

        phone = phone.trim();
        String phoneCleaned = phone.replaceAll("\\D+","");
        if(phoneCleaned.startsWith("0"))
            phoneCleaned=phoneCleaned.substring(1);

        final String cleanPhone = "+55"+phoneCleaned;

        msg = getString(R.string.event_detail_wsap_msg)+" "+cleanPhone;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setPositiveButton(R.string.dialog_message_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.trackEvent("User", "Whatsapp Click - Event Details", getActivity());
                openWhatsappContact(cleanPhone);
            }
        });

        dialogBuilder.setNegativeButton(R.string.dialog_message_cancel, null);
        dialogBuilder.setMessage(msg);
        AlertDialog dialog = dialogBuilder.show();
        TextView msgText = (TextView) dialog.findViewById(android.R.id.message);
        msgText.setGravity(Gravity.CENTER);
    }


    /**
     * The number is appended to a wa.me URL and opened through a chooser with an empty title, so
     * the user picks the app that handles the link.
     */
    private void openWhatsappContact(String number) {
        Uri uri = Uri.parse("https://wa.me/" + number);
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), ""));

    }
}
