package br.com.lanvitec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import br.com.lanvitec.model.Court;
import br.com.lanvitec.util.CommonUtils;

import java.util.List;

/**
 * Multiple-choice list of courts, each labelled by CommonUtils.getCourtNaming. The rows are
 * CheckedTextViews, so the ListView's check state shows on them.
 */
public class CourtListAdapter extends BaseAdapter {

	List<Court> courts;

	Context context;

	public CourtListAdapter(Context context, List<Court> courts) {
		this.context = context;
		this.courts = courts;
	}

	@Override
	public int getCount() {
		return courts.size();
	}

	@Override
	public Object getItem(int position) {
		return courts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is the CheckedTextView inflated below.
		CheckedTextView result = (CheckedTextView) convertView;

		if (result == null)
			result = (CheckedTextView) LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_multiple_choice, parent, false);

		result.setTextColor(Color.BLACK);
		result.setText(CommonUtils.getCourtNaming(courts.get(position)));

		return result;
	}

}
