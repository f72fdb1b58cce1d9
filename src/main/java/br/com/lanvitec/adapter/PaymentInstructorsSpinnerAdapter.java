/*
 * Supplies a Spinner with Contact entries and renders each contact's name as black 14sp text, both
 * for the selected value and for the open drop-down list. The list is stored by reference, and
 * each item's id is simply its position.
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

public class PaymentInstructorsSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	List<Contact> values;
	Context context;
	
	public PaymentInstructorsSpinnerAdapter(Context context, List<Contact> values) {
		this.values = values;
		this.context = context;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view =  (TextView) convertView;
		// The convertView handed back by the Spinner is reused as a TextView; its text, size and
		// color are rewritten for the new position.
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
		// Every drop-down row is inflated new, without recycling, and gets the selector background
		// and padding of 10 by 5 pixels that the closed view lacks.
		TextView view = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null); 
		view.setTextSize(14);
		view.setTextColor(Color.BLACK);
		view.setText(values.get(position).getName());
		view.setBackgroundResource(R.drawable.event_edit_item_spinner_selector);
		view.setPadding(10, 5, 10, 5);
		return view;
	}
	

}
