/*
 * Shows a list of courts in a spinner, labelling each one with CommonUtils.getCourtNaming. The
 * closed view reuses convertView and sets 14sp black text. The dropdown view inflates a new row on
 * each call, optionally centres it, and adds a selector background and padding.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.util.CommonUtils;

import java.util.List;

public class CourtSpinnerAdapter extends BaseAdapter implements SpinnerAdapter{
	
	/**
	 * Kept as passed, not copied, so the adapter reads the caller's list.
	 */
	List<Court> values;

	Context context;

	boolean alignCenter;
	public CourtSpinnerAdapter(Context context, List<Court> values, boolean alignCenter) {
		this.values = values;
		this.context = context;
		this.alignCenter = alignCenter;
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

		result.setText(CommonUtils.getCourtNaming(values.get(position)));

		return result;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		// A fresh row on every call means gravity and background never carry over between
		// positions.
		TextView result = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item,
				null);
		result.setTextSize(14);
		result.setTextColor(Color.BLACK);
		
		if (alignCenter)
			result.setGravity(Gravity.CENTER);

		result.setText(CommonUtils.getCourtNaming(values.get(position)));
		
		result.setBackgroundResource(R.drawable.event_edit_item_spinner_selector);

		result.setPadding(10, 5, 10, 5);

		return result;
	}

}
