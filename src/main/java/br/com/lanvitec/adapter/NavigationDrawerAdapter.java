/*
 * Builds the navigation drawer entries for an account: agenda always, and contacts and payments
 * unless CommonUtils reports them hidden for that account. The visible entries are kept in two
 * parallel lists of string and icon resource ids. getView shows them, greys out and disables
 * contacts or payments when CommonUtils reports that feature disabled for the sport center, and
 * tags each row with its string id.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {
	private String mCurrentAccount;
	
	private Context mContext;
	
	/**
	 * Index 0 is agenda, 1 contacts, 2 payments; this array and mTextResources must stay in the
	 * same order.
	 */
	private final int[] mIconResources = {R.drawable.ic_action_calendar_month, R.drawable.ic_action_group, R.drawable.ic_action_money};
	
	private final int[] mTextResources = {R.string.drawer_action_agenda, R.string.drawer_action_contacts, R.string.drawer_action_pagamentos};
	
	/**
	 * Same length and order as mAvailableIcons; position in both lists is the row position.
	 */
	private List<Integer> mAvailableResources;
	
	private List<Integer> mAvailableIcons;
	
	public NavigationDrawerAdapter(String currentAccount, Context context) {
		mContext  = context; 
		mCurrentAccount = currentAccount;
		
		mAvailableResources = new ArrayList<Integer>();
		mAvailableIcons = new ArrayList<Integer>();
		
		mAvailableResources.add(mTextResources[0]);
		mAvailableIcons.add(mIconResources[0]);
		
		// A hidden feature is dropped, so positions shift: with contacts hidden, payments moves to
		// position 1.
		if (!CommonUtils.isContactsHiddenForUser(mCurrentAccount, context))
		{
			mAvailableResources.add(mTextResources[1]);
			mAvailableIcons.add(mIconResources[1]);
		}
		if (!CommonUtils.isPaymentHiddenForUser(mCurrentAccount, context))
		{
			mAvailableResources.add(mTextResources[2]);
			mAvailableIcons.add(mIconResources[2]);
		}
	}

	@Override
	public int getCount() {
		return mAvailableResources.size();
	}

	@Override
	public Object getItem(int position) {
		// Items carry no data; a click handler has to use the row's tag.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.navigation_drawer_list_item, null);
		}
		
		int actionNumber = mAvailableResources.get(position).intValue();
		
		TextView textView = (TextView) convertView.findViewById(R.id.drawer_item_text);
		textView.setText(mContext.getString(actionNumber));
		ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
		icon.setImageResource(mAvailableIcons.get(position));
		
		// Matching on the string id rather than the position keeps the check right when entries
		// are dropped.
		if (actionNumber == R.string.drawer_action_pagamentos && CommonUtils.isPaymentDisabledForSportCenter(mCurrentAccount, mContext))
		{
			convertView.setEnabled(false);
			textView.setTextColor(Color.GRAY);
			icon.setImageResource(R.drawable.ic_action_money_disabled);
		}
		else if (actionNumber == R.string.drawer_action_contacts && CommonUtils.isContactsDisabledForSportCenter(mCurrentAccount, mContext))
		{
			convertView.setEnabled(false);
			textView.setTextColor(Color.GRAY);
			icon.setImageResource(R.drawable.ic_action_group_disabled);
		}
		else
		{
			// Restores the enabled state and white text because a recycled row may have been
			// disabled; the icon is already reset above.
			convertView.setEnabled(true);
			textView.setTextColor(Color.WHITE);
		}
		// The string resource id identifies the entry whatever its position.
		convertView.setTag(mAvailableResources.get(position));
	
		return convertView;
	}

}
