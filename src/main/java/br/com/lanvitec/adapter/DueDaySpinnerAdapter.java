/*
 * Shows a list of strings in a spinner. The closed view reuses convertView and sets 14sp black
 * text with 5px padding. The dropdown view inflates a new row on each call and adds a selector
 * background, a minimum width and wider padding.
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

import java.util.List;

public class DueDaySpinnerAdapter extends BaseAdapter implements SpinnerAdapter{
	
	/**
	 * Kept as passed, not copied.
	 */
	List<String> values;

	Context context;

	
	public DueDaySpinnerAdapter(Context context, List<String> values) {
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
		// A recycled convertView is assumed to be the TextView from the same layout.
		TextView result = (TextView) convertView;

		if (result == null)
			result = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null);

		result.setTextSize(14);
		result.setTextColor(Color.BLACK);

		result.setText(values.get(position));
		
		result.setPadding(5, 5, 5, 5);

		return result;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		TextView result = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item,
				null);
		result.setTextSize(14);
		result.setTextColor(Color.BLACK);

		result.setText(values.get(position));
		
		result.setBackgroundResource(R.drawable.event_edit_item_spinner_selector);
		
		// Each dropdown row is at least 8 ems wide, however short its text.
		result.setMinEms(8);

		result.setPadding(10, 5, 10, 5);

		return result;
	}

}
