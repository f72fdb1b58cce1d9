/*
 * Backs a searchable list of contacts in which the last two entries are always the "new client"
 * and "new instructor" header contacts. The labels of those headers change with the typed text.
 * The constructor copies the contacts, appends both headers and runs the filter with an empty
 * string. NameFilter builds each result from mOriginalDataWithHeaders, and publishResults swaps it
 * into mFilteredData, which getCount, getItem and getView read. getView picks color and icon from
 * the instructor flag, or from whether a row is one of the message rows.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class PeopleParticipantsAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	private List<Contact> mFilteredData;
	// Os dois últimos itens são os headers fixos de novo cliente/professor
	private List<Contact> mOriginalDataWithHeaders;
	private Filter mFilter;
	private View.OnClickListener mOnClickListener;

	public PeopleParticipantsAdapter(Context context, List<Contact> contacts) {
		this.mContext = context;
		// The list is copied, so appending the headers never changes the caller's list.
		this.mOriginalDataWithHeaders = new ArrayList<>(contacts);
		Contact headerClient = new Contact();
		headerClient.setName(this.mContext.getString(R.string.people_new_client));
		// The "off"/"on" flag is what getView later tests to color the header rows as client or
		// instructor.
		headerClient.setInstructor("off");
		this.mOriginalDataWithHeaders.add(headerClient);
		Contact headerInstructor = new Contact();
		headerInstructor.setName(this.mContext.getString(R.string.people_new_instructor));
		headerInstructor.setInstructor("on");
		this.mOriginalDataWithHeaders.add(headerInstructor);
		// Filter.filter runs in the background, so until publishResults delivers, the adapter
		// shows every contact plus both headers.
		this.mFilteredData = new ArrayList<>(this.mOriginalDataWithHeaders);
		this.getFilter().filter("");
	}

	@Override
	public int getCount() {
		return this.mFilteredData.size();
	}

	@Override
	public Contact getItem(int position) {
		return this.mFilteredData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = View.inflate(this.mContext, R.layout.people_participant_list_item, null);
		} 
		TextView tv = (TextView) itemView.findViewById(R.id.contact_name_and_phone);
		String name = getItem(position).getName();
		// concatena o telefone formatado no mesmo TextView do nome
		if (!(getItem(position).getPhone() == null || getItem(position).getPhone().isEmpty())) {
			// The name checks below run on this combined "name - phone" string, not on the bare
			// name.
			name = name + " - " + CommonUtils.getFormattedPhone(getItem(position).getPhone());
		}
		tv.setText(name);
		
        ImageView imgView = (ImageView)itemView.findViewById(R.id.participant_icon);
        // This is a substring test, so any flag value containing "on" counts as an instructor. It
        // runs first, so the new-instructor header gets the orange color and the instructor icon.
        if (getItem(position).getInstructor() != null && getItem(position).getInstructor().contains("on")) {
        	tv.setTextColor(this.mContext.getResources().getColor(R.color.wq_orange_bg));
        	imgView.setImageResource(R.drawable.instructor_icon_normal);
			imgView.setVisibility(View.VISIBLE);
        } else if (name.contains("Nenhum") && name.contains("encontrado")) {
        	tv.setTextColor(this.mContext.getResources().getColor(android.R.color.darker_gray));
        	imgView.setVisibility(View.GONE);
        } else if (name.equalsIgnoreCase(this.mContext.getString(R.string.people_search_empty))) {
        	tv.setTextColor(this.mContext.getResources().getColor(android.R.color.darker_gray));
        	imgView.setVisibility(View.GONE);
        } else {
        	tv.setTextColor(this.mContext.getResources().getColor(R.color.wq_olive_bg));
        	imgView.setImageResource(R.drawable.contact_icon_normal);
			imgView.setVisibility(View.VISIBLE);
        }
		
		return itemView;
	}

	@Override
	public Filter getFilter() {
		if (this.mFilter == null)
			this.mFilter = new NameFilter();
		return this.mFilter;
	}

	public class NameFilter extends Filter  {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// The typed text is lowercased and unaccented. Names are prepared the same way in the
			// loop below, so matching ignores case and the four accents that unaccent handles.
			String textTyped = constraint.toString().toLowerCase();
            textTyped = unaccent(textTyped);
            // Sem texto digitado: mostra apenas a mensagem de busca vazia e os headers
			if (textTyped == null || textTyped.length() < 1) {
				ArrayList<Contact> fakeUserList = new ArrayList<Contact>();
                Contact user = new Contact();
                user.setName(mContext.getString(R.string.people_search_empty));
                fakeUserList.add(user);
                // Adiciona os itens fixos de header
                Contact clienteHeader = mOriginalDataWithHeaders.get(mOriginalDataWithHeaders.size()-2);
                // The header names are reset here because a previous non-empty search appended ":
                // text" to them. The header Contact objects are changed in place and are shared
                // with mOriginalDataWithHeaders.
                clienteHeader.setName(mContext.getString(R.string.people_new_client));
                fakeUserList.add(clienteHeader);
                Contact instructorHeader = mOriginalDataWithHeaders.get(mOriginalDataWithHeaders.size()-1);
                instructorHeader.setName(mContext.getString(R.string.people_new_instructor));
                fakeUserList.add(instructorHeader);
				results.values = fakeUserList;
				results.count = fakeUserList.size();
				return results;
			}
			ArrayList<Contact> thisList = new ArrayList<Contact>(mOriginalDataWithHeaders);
			ArrayList<Contact> newList = new ArrayList<Contact>();
            // -2 pois considero os itens fixos de novo cliente/professor como headers
			for (int i = 0, it = (thisList.size() - 2) ; i < it ; ++i) {
				String preparedName = unaccent(thisList.get(i).getName().toLowerCase());
				if (preparedName.contains(textTyped)) {
					newList.add(thisList.get(i));
				}
			}
			// When nothing matches, one message row is added, formatted with the typed text as
			// entered (not lowercased). A result therefore always holds at least three rows.
			if (newList.isEmpty()) {
				Contact user = new Contact();
				String userName = String.format(mContext.getString(R.string.people_search_not_found), constraint.toString());
				user.setName(userName);
				newList.add(user);
			}
            // Adiciona os itens fixos de header
			Contact clienteHeader = mOriginalDataWithHeaders.get(mOriginalDataWithHeaders.size()-2);
			// The header shows the raw typed text. Typing "Ana" labels it with the new-client
			// string followed by ": Ana".
			clienteHeader.setName(mContext.getString(R.string.people_new_client) + ": " + constraint.toString());
			newList.add(clienteHeader);
			Contact instructorHeader = mOriginalDataWithHeaders.get(mOriginalDataWithHeaders.size()-1);
			instructorHeader.setName(mContext.getString(R.string.people_new_instructor) + ": " + constraint.toString());
			newList.add(instructorHeader);
			results.values = newList;
			results.count = newList.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The whole list is replaced, not edited, so getCount and getItem see the new result
			// right after this assignment.
			mFilteredData = (ArrayList<Contact>) results.values;
			notifyDataSetChanged();
		}
		
		public String unaccent(String s){
			s = s.replace("ã","a");
			s = s.replace("é","e");
			s = s.replace("á","a");
			s = s.replace("ô","o");
			return s;
		}
	}
 }
