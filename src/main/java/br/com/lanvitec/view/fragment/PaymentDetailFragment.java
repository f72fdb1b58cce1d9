/*
 * Shows one payment's details: customer name, receipt number, reference, comment, value, date and,
 * when the event has any, its instructors. The payment is set by newInstance and also kept as a
 * Gson JSON argument, which onCreate decodes when the system re-creates the fragment. The options
 * menu, the account logo, back navigation and the hiding of the drawer icon work the same way as
 * on the event detail screen.
 */
package br.com.lanvitec.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Payment;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.view.MainActivity;

import com.google.gson.Gson;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PaymentDetailFragment extends Fragment{

    public static String TAG = PaymentDetailFragment.class.getSimpleName();
    private Payment mPayment;


    private Menu mActionMenu;

    public PaymentDetailFragment()
    {
    }

    /**
     * The payment is assigned here and kept in the arguments, from which onCreate sets up a
     * fragment that the system re-creates. onCreateView dereferences it, so the fragment must be
     * created through this method.
     */
    public static PaymentDetailFragment newInstance(Payment payment) {
        PaymentDetailFragment fragment = new PaymentDetailFragment();
        fragment.setPayment(payment);
        Bundle args = new Bundle();
        args.putString("payment", new Gson().toJson(payment));
        fragment.setArguments(args);
        return fragment;
    }

    private void setPayment(Payment payment) {
        mPayment = payment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a re-created fragment, whose payment is null, decodes it again from the JSON
        // argument.
        if (mPayment == null) {
            setPayment(new Gson().fromJson(getArguments().getString("payment"), Payment.class));
        }
        CommonUtils.trackScreenView("Payment Details", getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_detail, container, false);
        ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_pay_detail_title));

        ((TextView) view.findViewById(R.id.payment_detail_name)).setText(mPayment.getCustomer().getName());
        ((TextView) view.findViewById(R.id.payment_detail_nb)).setText(mPayment.getReceiptNumber()+"");
        ((TextView) view.findViewById(R.id.payment_detail_ref)).setText(mPayment.getReference());

        // A null or empty comment shows a fixed Portuguese "no observations" text instead. Below,
        // the value is formatted as pt-BR currency (1234.5 uses a dot for thousands and a comma
        // for decimals). The payment date is passed to Date as epoch milliseconds and printed as
        // dd/MM/yyyy HH:mm in the default time zone.
        TextView obsText = (TextView) view.findViewById(R.id.payment_detail_obs);
        if(mPayment.getComment() != null && !mPayment.getComment().isEmpty())
            obsText.setText(mPayment.getComment());
        else obsText.setText("Sem observações.");

        ((TextView) view.findViewById(R.id.payment_detail_value)).setText(NumberFormat.getCurrencyInstance(new Locale("pt", "br")).format(mPayment.getValue()));
        ((TextView) view.findViewById(R.id.payment_detail_date)).setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(mPayment.getPaymentDate())));

        // Instructor names are joined with ", " and no separator after the last one, so names A, B
        // and C give "A, B, C". Without an event or any instructors, the whole instructors block
        // is hidden.
        if(mPayment.getEvent() != null && mPayment.getEvent().getInstructors() != null && mPayment.getEvent().getInstructors().size() > 0)
        {
            String instructors = "";
            TextView instructorsText = (TextView) view.findViewById(R.id.payment_detail_instructors);
            for (int i = 0; i < mPayment.getEvent().getInstructors().size() ; i++)
            {
                if (i == mPayment.getEvent().getInstructors().size() - 1)
                    instructors += mPayment.getEvent().getInstructors().get(i).getName();
                else instructors += mPayment.getEvent().getInstructors().get(i).getName() + ", ";
            }

            instructorsText.setText(instructors);
            view.findViewById(R.id.payment_detail_instructors_content).setVisibility(View.VISIBLE);
        }else
        {
            view.findViewById(R.id.payment_detail_instructors_content).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_event_detail, menu);
        // Reuses the event detail menu resource, so both screens get the same account item.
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

        // The up/home button goes back, like the system back button.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the fragment is detached. The drawer icon is hidden while the fragment is
        // resumed and restored in onPause.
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


}
