/*
 * Lists an event's participants with the name coloured by the instructor flag and three action
 * icons for mail, phone and WhatsApp. The click listeners come from the caller, and each icon's
 * tag holds the row position so a shared listener can look the contact up through getItem. An icon
 * shows its disabled image and loses its listener when the contact has no usable address or
 * number.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class EventDetailsParticipantsAdapter extends BaseAdapter { 
	private List<Contact> mOriginalDataWithHeaders;
	private Context mContext;
	private View.OnClickListener mPhoneListener;
	private View.OnClickListener mMailListener;
	private View.OnClickListener mWhatsappListener;

	

	public EventDetailsParticipantsAdapter(Context context,
			List<Contact> contactList, View.OnClickListener phoneListener, View.OnClickListener mailListener, View.OnClickListener wsapListener) {
		mContext = context;

		// A copy, so later changes to the caller's list do not show here.
		mOriginalDataWithHeaders = new ArrayList<Contact>(contactList);
		mPhoneListener = phoneListener;
		mMailListener = mailListener;
		mWhatsappListener = wsapListener;
	}

	@Override
	public int getCount() {
		return mOriginalDataWithHeaders.size();
	}

	@Override
	public Contact getItem(int position) {
		return mOriginalDataWithHeaders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		

			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.event_detail_contact_list_item, null);
			}

			TextView name = (TextView) convertView
					.findViewById(R.id.contact_name);
			name.setText(getItem(position).getName());

			
	
			
			// Any instructor value containing "on" is orange; null or anything else, such as
			// "off", is olive.
			if (getItem(position).getInstructor() != null && getItem(position).getInstructor().contains("on"))
				name.setTextColor(mContext.getResources().getColor(R.color.wq_orange_bg));
			else
				name.setTextColor(mContext.getResources().getColor(R.color.wq_olive_bg));
			
			ImageView mailImage = (ImageView) convertView.findViewById(R.id.event_detail_item_mail);
			// The tag is set on every bind, before the branch, so a recycled icon always carries
			// the current position.
			mailImage.setTag(position);
			// An address counts as usable if it merely contains "@".
			if (getItem(position).getEmail() != null && getItem(position).getEmail().contains("@"))
			{
				mailImage.setOnClickListener(mMailListener);
				mailImage.setImageResource(R.drawable.btn_mail_icon);
			}	
			else
			{
				mailImage.setImageResource(R.drawable.mail_icon_disabled);
				mailImage.setOnClickListener(null);
			}
			
			ImageView phoneImage = (ImageView) convertView.findViewById(R.id.event_detail_item_phone);
			phoneImage.setTag(position);
			// Either a phone or a mobile number, non-null and non-empty, enables the icon.
			if ((getItem(position).getPhone() != null && !getItem(position).getPhone().isEmpty()) ||(getItem(position).getMobilePhone() != null && !getItem(position).getMobilePhone().isEmpty()))
				{
					phoneImage.setOnClickListener(mPhoneListener);
					phoneImage.setImageResource(R.drawable.btn_phone_icon);
				}
			else
				{
					phoneImage.setOnClickListener(null);
					phoneImage.setImageResource(R.drawable.phone_icon_disabled);
				}
			
			ImageView wsapImage = (ImageView) convertView.findViewById(R.id.event_detail_item_wsap);
			wsapImage.setTag(position);
			// WhatsApp uses the same test as the phone icon, so the two are always enabled
			// together.
			if ((getItem(position).getPhone() != null && !getItem(position).getPhone().isEmpty()) ||(getItem(position).getMobilePhone() != null && !getItem(position).getMobilePhone().isEmpty()))
				{
					wsapImage.setOnClickListener(mWhatsappListener);
					wsapImage.setImageResource(R.drawable.btn_wsap_icon);
				}
			else
				{
				wsapImage.setOnClickListener(null);
				wsapImage.setImageResource(R.drawable.wsap_icon_disabled);
				}
	
			

		return convertView;

		
	}

	

}
