/*
 * Feeds a Spinner from a list of sport keys. Each key is shown as the title that
 * CommonUtils.getSportVarietyTitle returns for it, while getItem returns the raw key string. The
 * alignCenter flag is fixed at construction and centers the text only in drop-down rows, never in
 * the closed spinner. The list is held by reference, and each position doubles as the item id.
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
import br.com.lanvitec.util.CommonUtils;

import java.util.List;

public class SportSpinnerAdapter  extends BaseAdapter implements SpinnerAdapter {

	List<String> values;
	Context context;
	boolean alignCenter;
	
	public SportSpinnerAdapter(Context context, List<String> values, boolean alignCenter) {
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
		TextView view =  (TextView) convertView;
		if(convertView==null){
			view = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null);
		}
		view.setTextSize(14);
		view.setTextColor(Color.BLACK);
		// The key is converted to its title only for display; the selected item read through
		// getItem is still the key.
		view.setText(CommonUtils.getSportVarietyTitle(values.get(position)));
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated for every drop-down row, so no centering or padding is carried
		// over from another row.
		TextView view = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null); 
		view.setTextSize(14);
		view.setTextColor(Color.BLACK);
		// Gravity is set only when the flag is true. Since each row is newly inflated, rows
		// without centering keep the layout's default gravity.
		if (alignCenter)
			view.setGravity(Gravity.CENTER);
		view.setText(CommonUtils.getSportVarietyTitle(values.get(position)));
		view.setBackgroundResource(R.drawable.event_edit_item_spinner_selector);
		view.setPadding(10, 5, 10, 5);
		return view;
	}

}
