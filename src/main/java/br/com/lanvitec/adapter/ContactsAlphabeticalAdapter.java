/*
 * Shows contacts in a list grouped under one-letter headers, with a fast-scroll index, a name
 * filter and a dialog that formats and dials a number. The constructor walks the input in order
 * and inserts a header Contact before the first contact of each new initial. It records each
 * header's position and each letter's index, then copies that full list into mFilteredData, which
 * is the list getCount, getItem and getView read. NameFilter replaces mFilteredData with matching
 * non-header contacts, and while its size differs from the full list every row renders as a
 * regular row. Tapping a phone row reads the row position from the view's tag and opens
 * showContactDialog.
 */
package br.com.lanvitec.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ContactsAlphabeticalAdapter extends BaseAdapter implements
		SectionIndexer, Filterable {
	/**
	 * The list the widget displays: either a copy of mOriginalDataWithHeaders or a filter result
	 * that holds no headers.
	 */
	private List<Contact> mFilteredData;
	private List<Contact> mOriginalDataWithHeaders;
	/**
	 * Indexes into mOriginalDataWithHeaders, not into mFilteredData.
	 */
	private List<Integer> mHeaderPositions;
	private Context mContext;
	private Filter filter;
	/**
	 * Maps each uppercase initial to the position of its header in the unfiltered list.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * The initials sorted case-insensitively; a section number is an index into this array.
	 */
	private String[] sections;

	private View.OnClickListener mPhoneClickListener;
	private View.OnClickListener mMobileClickListener;

	private static int TYPE_REGULAR = 0;
	private static int TYPE_HEADER = 1;

	@Override
	public int getPositionForSection(int section) {
		// Positions come from the unfiltered list with headers, even while a filter is active.
		return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Walks sections from last to first and returns the first whose header is at or before the
		// position; with A at 0 and B at 5, position 3 skips B and returns 0. This assumes header
		// positions grow with section order, which holds when the input is sorted by name.
		for (int i = sections.length - 1; i >= 0; i--) {
			if (position >= alphaIndexer.get(sections[i])) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, 0 for regular rows and 1 for headers, so the widget recycles each layout
		// only into its own kind.
		return TYPE_HEADER + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Filtered data holds no headers and its positions no longer line up with
		// mHeaderPositions, so every row is regular.
		if (isFiltered())
			return TYPE_REGULAR;

		if (mHeaderPositions.contains(position)) {

			return TYPE_HEADER;
		} else {
			return TYPE_REGULAR;
		}

	}

	public ContactsAlphabeticalAdapter(Context context,
			List<Contact> contactList) {
		mContext = context;

		mHeaderPositions = new ArrayList<Integer>();
		mOriginalDataWithHeaders = new ArrayList<Contact>();
		alphaIndexer = new HashMap<String, Integer>();
		// We loop through and create one new object for each header
		// we also collect their positions so we can do intelligent checking
		// when inflating the view
		for (int i = 0; i < contactList.size(); i++) {

			// Contacts whose name is blank after trimming are left out of the list entirely.
			if (contactList.get(i).getName().trim().length() > 0) {

				String name = contactList.get(i).getName();

				// The section key is the first non-space character, uppercased, so "ana" and "Ana"
				// share header "A".
				name = name.trim().substring(0, 1).toUpperCase();

				if (!alphaIndexer.containsKey(name)) {
					// The header is a Contact whose name is the letter, with an empty phone and
					// instructor "off", which does not contain "on".
					Contact dummyContact = new Contact();
					dummyContact.setName(name);
					dummyContact.setPhone("");
					dummyContact.setInstructor("off");
					mOriginalDataWithHeaders.add(dummyContact);
					// The header's index is its slot in the list just appended to, so it is also
					// the section's scroll target.
					alphaIndexer.put(name, mOriginalDataWithHeaders.size() - 1);
					mHeaderPositions
							.add(mOriginalDataWithHeaders.size() - 1);
				}
				mOriginalDataWithHeaders.add(contactList.get(i));
			}
		}
		Set<String> sectionLetters = alphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList, String.CASE_INSENSITIVE_ORDER);
		sections = new String[sectionList.size()];
		for (int i = 0; i < sectionList.size(); i++)
			sections[i] = sectionList.get(i);

		mFilteredData = new ArrayList<Contact>(mOriginalDataWithHeaders);

		mPhoneClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the row position that getView stored on the container, so it indexes
				// mFilteredData.
				int position = (Integer) v.getTag();

				showContactDialog(getItem(position).getPhone());

			}

		};

		mMobileClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();

				showContactDialog(getItem(position).getMobilePhone());

			}

		};

	}

	@Override
	public int getCount() {
		return mFilteredData.size();
	}

	@Override
	public Contact getItem(int position) {
		return mFilteredData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isFiltered() {
		// A filter result always excludes headers, so while at least one header exists its size is
		// smaller than the full list whenever any filter is applied.
		return (mOriginalDataWithHeaders.size() != mFilteredData.size());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int rowType = getItemViewType(position);

		if (rowType == TYPE_REGULAR) {
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.contact_list_item, null);
			}

			TextView name = (TextView) convertView
					.findViewById(R.id.contact_name);
			name.setText(getItem(position).getName());

			if (getItem(position).getInstructor() != null
					&& getItem(position).getInstructor().contains("on"))
				name.setTextColor(mContext.getResources().getColor(
						R.color.wq_orange_bg));
			else
				name.setTextColor(Color.BLACK);

			TextView number = (TextView) convertView
					.findViewById(R.id.contact_number);
			if (getItem(position).getPhone() != null
					&& getItem(position).getPhone().length() > 0) {
				number.setText(getItem(position).getPhone());
				convertView.findViewById(R.id.contact_number_container)
						.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.contact_number_container)
						.setOnClickListener(mPhoneClickListener);
			} else {
				convertView.findViewById(R.id.contact_number_container)
						.setVisibility(View.GONE);
				convertView.findViewById(R.id.contact_number_container)
						.setOnClickListener(null);
			}
			// The tag is rewritten on every bind so a recycled view points at the row it now
			// shows.
			convertView.findViewById(R.id.contact_number_container).setTag(
					position);

			TextView mobile = (TextView) convertView
					.findViewById(R.id.contact_mobile_number);
			if (getItem(position).getMobilePhone() != null
					&& getItem(position).getMobilePhone().length() > 0) {
				mobile.setText(getItem(position).getMobilePhone());
				convertView.findViewById(R.id.contact_mobile_number_container)
						.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.contact_mobile_number_container)
						.setOnClickListener(mMobileClickListener);
			} else {
				convertView.findViewById(R.id.contact_mobile_number_container)
						.setVisibility(View.GONE);
				convertView.findViewById(R.id.contact_mobile_number_container)
						.setOnClickListener(null);
			}
			convertView.findViewById(R.id.contact_mobile_number_container)
					.setTag(position);

			return convertView;

		} else {
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.contact_list_section_header, null);
			}

			// And this is what happens when we have a header
			TextView currentHeader = (TextView) convertView
					.findViewById(R.id.listview_header_text);

			currentHeader.setText(getItem(position).getName());

			return convertView;
		}
	}

	public void showContactDialog(String number) {
		number = number.trim();
		String text = "";
		// Keeps digits only; a number with more than 9 digits and no leading 0 gets one, so
		// "1112345678" becomes "01112345678".
		String plain = number.replaceAll("\\D+", "");

		if (!plain.startsWith("0") && plain.length() > 9)
			plain = "0" + plain;

		char[] array = plain.toCharArray();

		int counter = 1;

		boolean complexNumber = false;

		// Builds the formatted number from the last digit backwards
		for (int i = array.length - 1; i >= 0; i--) {
			// Counter is the digit's position from the end: a dash goes before the last four
			// digits. With 11 or 12 digits, ") " follows the first three, and "(" is added at the
			// front. "01112345678" becomes "(011) 1234-5678"; 8 digits give only "1234-5678".
			text = array[i] + text;
			if (counter == 4)
				text = "-" + text;
			else if (counter == 8 && i == 3) {
				text = ")" + " " + text;
				complexNumber = true;
			} else if (counter == 9 && i == 3) {
				text = ")" + " " + text;
				complexNumber = true;
			} else if (complexNumber && i == 0) {
				text = "(" + text;
			}
			counter++;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The call button is offered only when the SIM state is ready; otherwise the dialog only
		// shows the number with Cancel.
		if (isTelephonyEnabled()) {

			final String cleanPhone = plain;

			builder.setPositiveButton(R.string.dialog_message_call,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_DIAL);

							// The dial intent gets the digits-only number, not the formatted text.
							intent.setData(Uri.parse("tel:" + cleanPhone));

							mContext.startActivity(intent);

						}
					});
		}

		builder.setNegativeButton(R.string.dialog_message_cancel, null)
				.setMessage(text);

		AlertDialog dialog = builder.show();

		// The message view can be looked up only after show() has created the dialog.
		TextView messageText = (TextView) dialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

	}

	private boolean isTelephonyEnabled() {
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager != null
				&& telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	@Override
	public Filter getFilter() {
		// One filter instance is created lazily and reused for later calls.
		if (filter == null) {
			filter = new NameFilter();
		}
		return filter;
	}

	public class NameFilter extends Filter {
		@Override
		protected Filter.FilterResults performFiltering(CharSequence charSequence) {

			FilterResults filterResults = new FilterResults();
			// Query and names are both lowercased and passed through unaccent, so "ião" in a name
			// matches the query "iao".
			String currentQuery = unaccent(charSequence.toString().toLowerCase());
			List<Integer> currentHeaderPositions = new ArrayList<Integer>();

			if (currentQuery != null && currentQuery.length() >= 1) {
				ArrayList<Contact> tempList = new ArrayList<Contact>(
						mOriginalDataWithHeaders);
				ArrayList<Contact> newList = new ArrayList<Contact>();
				int count = tempList.size();

				int i = 0;
				while (i < count) {
					String contactName = tempList.get(i).getName();
					contactName = unaccent(contactName.toLowerCase());
					// Skipping header indexes keeps letter rows out of filtered results; the index
					// check works because tempList is a copy of the unfiltered list.
					if (!mHeaderPositions.contains(i)
							&& contactName.contains(currentQuery)) {
						newList.add(tempList.get(i));

					}
					i++;
				}
				filterResults.values = newList;
				filterResults.count = newList.size();
			} else {
				// An empty query restores a copy of the full list with headers, which makes
				// isFiltered false again.
				ArrayList<Contact> tempList = new ArrayList<Contact>(
						mOriginalDataWithHeaders);
				for (int i = 0; i < mOriginalDataWithHeaders.size(); i++)
					currentHeaderPositions.add(i);
				filterResults.values = tempList;
				filterResults.count = tempList.size();
			}

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
			// Swaps in the result list and refreshes the rows; the view type and section logic
			// then follow isFiltered.
			mFilteredData = (ArrayList<Contact>) filterResults.values;
			notifyDataSetChanged();
		}
		
		public String unaccent(String text) {
			// Only ã, é, á and ô are mapped; other accented letters stay as they are.
			return text.replace("ã", "a").replace("é", "e").replace("á", "a").replace("ô", "o");
		}
	}

}
