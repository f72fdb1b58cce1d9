/*
 * Feeds a Spinner with Contact entries and shows each contact's name as black 14sp text, both in
 * the closed spinner and in its drop-down list. The constructor keeps the given list by reference,
 * so the count and the rows follow whatever that list holds when the spinner asks. Each item's
 * position also serves as its id.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Contact;

import java.util.List;

public class PaymentCustomersSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	List<Contact> values;
	Context context;
	
	public PaymentCustomersSpinnerAdapter(Context context, List<Contact> values) {
		this.values = values;
		this.context = context;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Contact getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view =  (TextView) convertView;
		// A recycled view is reused as it is, because it came from the same single-TextView
		// layout; only its text, size and color are set again.
		if(convertView==null){
			view = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null);
		}
		view.setTextSize(14);
		view.setTextColor(Color.BLACK);
		view.setText(values.get(position).getName());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows ignore convertView and are inflated fresh on every call. On top of the
		// plain row styling, they get the selector background and padding of 10 by 5 pixels.
		TextView view = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null); 
		view.setTextSize(14);
		view.setTextColor(Color.BLACK);
		view.setText(values.get(position).getName());
		view.setBackgroundResource(R.drawable.event_edit_item_spinner_selector);
		view.setPadding(10, 5, 10, 5);
		return view;
	}
	

}
