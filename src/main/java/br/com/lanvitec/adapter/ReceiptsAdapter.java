/*
 * Shows a list of Receipt objects as rows with the customer name, the date and a pt-BR currency
 * value. Each row also has a details button. The button appears only when the receipt has a
 * non-empty comment, and clicking it opens a popup with that comment below the button. The list is
 * held by reference, and both formatters are built once and reused for every row.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Receipt;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReceiptsAdapter extends BaseAdapter {

	private Context mContext;
	private NumberFormat mFormatter;
	private SimpleDateFormat mDateFormat;
	private List<Receipt> mPaymentData;

	public ReceiptsAdapter(Context context, List<Receipt> paymentData) {
		this.mContext = context;
		this.mPaymentData = paymentData;
		this.mFormatter = NumberFormat.getCurrencyInstance(new Locale("pt", "br"));
		this.mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	}

	@Override
	public int getCount() {
		return this.mPaymentData.size();
	}

	@Override
	public Receipt getItem(int position) {
		return this.mPaymentData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			// Inflating against the parent with attachToRoot false gives the row the list's layout
			// params, while the list itself still adds the row.
			itemView = LayoutInflater.from(mContext).inflate(R.layout.payment_receipts_list_item, parent, false);
		}

		TextView tv = (TextView) itemView.findViewById(R.id.payment_receipt_item_name);
		if(getItem(position).getCustomer()!=null)
			tv.setText(getItem(position).getCustomer().getName());
		else
			tv.setText("");
		
		tv = (TextView) itemView.findViewById(R.id.payment_receipt_item_date);
		long milliseconds = getItem(position).getPaymentDate();
		Date netDate = (new Date(milliseconds));
		tv.setText(this.mDateFormat.format(netDate));
		
		tv = (TextView) itemView.findViewById(R.id.payment_receipt_item_value);
        String val = this.mFormatter.format(getItem(position).getValue());
        if (tv != null) {
        	tv.setText(val);
        }
        
        View detailsButton = itemView.findViewById(R.id.payment_receipt_details_btn);
        // A missing or empty comment hides the button. The listener is cleared too, because a
        // recycled row may still carry the listener from a row that had a comment. INVISIBLE keeps
        // the button's space in the layout.
        if (mPaymentData.get(position).getComment() == null || mPaymentData.get(position).getComment().isEmpty()) {
        	detailsButton.setVisibility(View.INVISIBLE);
        	detailsButton.setOnClickListener(null);
        } else {
        	detailsButton.setVisibility(View.VISIBLE);
        	// A new listener is made on each bind. It captures the final position and looks up the
        	// comment at click time, so it reads whatever item sits at that position when the
        	// button is clicked.
        	detailsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPopup(v, mPaymentData.get(position).getComment());
				}
			});
        }
		
		return itemView;
	}

	public void showPopup(View anchorView, String message) {
		// The popup layout is inflated without a parent, and its size comes from the WRAP_CONTENT
		// values passed below.
		View popupView = LayoutInflater.from(mContext).inflate(R.layout.payment_poupup_window, null, false);
		TextView text = (TextView) popupView.findViewById(R.id.payment_reference);
		text.setText(message);

	    PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // On older Android releases, a PopupWindow without a background drawable does not close on
	    // outside touches, so the background goes together with setOutsideTouchable.
	    popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_input_round));
	    // Closes the popup window when touch outside
	    popupWindow.setOutsideTouchable(true);
		// Each click creates and shows a new popup anchored below the details button.
		popupWindow.showAsDropDown(anchorView);
	}
	
	/**
	 * Same four-letter accent replacement as elsewhere: only ã, é, á and ô are mapped; other
	 * characters are left unchanged.
	 */
	public String unaccent(String s){
		s = s.replace("ã","a");
		s = s.replace("é","e");
		s = s.replace("á","a");
		s = s.replace("ô","o");
		return s;
	}

}
