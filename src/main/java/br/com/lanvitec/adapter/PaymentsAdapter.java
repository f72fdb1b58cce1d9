/*
 * Shows a list of Payment objects as rows with the customer name, the date and the value. Money is
 * formatted as Brazilian Portuguese currency, and the date as day/month/year with hours and
 * minutes. The list is held by reference, and both formatters are created once in the constructor
 * and reused for every row.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Payment;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PaymentsAdapter extends BaseAdapter {

	private Context mContext;
	private NumberFormat mFormatter;
	private SimpleDateFormat mDateFormat;
	private List<Payment> mPaymentData;

	public PaymentsAdapter(Context context, List<Payment> paymentData) {
		this.mContext = context;
		this.mPaymentData = paymentData;
		this.mFormatter = NumberFormat.getCurrencyInstance(new Locale("pt", "br"));
		// No locale or time zone is passed, so SimpleDateFormat uses the device defaults, and the
		// hour shown depends on the device's time zone.
		this.mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	}

	@Override
	public int getCount() {
		return this.mPaymentData.size();
	}

	@Override
	public Payment getItem(int position) {
		return this.mPaymentData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = View.inflate(this.mContext, R.layout.payment_list_item, null);
		} 
		
		TextView tv = (TextView) itemView.findViewById(R.id.payment_item_name);
		
		// A payment without a customer gets an empty name. This also clears any name left over
		// when the row view is recycled.
		if(getItem(position).getCustomer()!=null)
			tv.setText(getItem(position).getCustomer().getName());
		else
			tv.setText("");
		
		tv = (TextView) itemView.findViewById(R.id.payment_item_date);
		// The payment date is read as milliseconds since the epoch and wrapped in a Date for
		// formatting.
		long milliseconds = getItem(position).getPaymentDate();
		Date netDate = (new Date(milliseconds));
		tv.setText(this.mDateFormat.format(netDate));
		
		tv = (TextView) itemView.findViewById(R.id.payment_item_value);
        String val = this.mFormatter.format(getItem(position).getValue());
        // Only the value view is null-checked, so a layout without it still shows name and date,
        // while the name and date views must exist.
        if (tv != null) {
        	tv.setText(val);
        }
		
		return itemView;
	}
	
	/**
	 * Replaces only four lowercase accented letters (ã, é, á, ô) with their plain forms; uppercase
	 * letters and all other accents pass through unchanged.
	 */
	public String unaccent(String s){
		s = s.replace("ã","a");
		s = s.replace("é","e");
		s = s.replace("á","a");
		s = s.replace("ô","o");
		return s;
	}

}
