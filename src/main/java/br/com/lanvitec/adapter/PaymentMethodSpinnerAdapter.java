/*
 * Presents a fixed set of eight payment methods in a Spinner. The user sees Portuguese labels,
 * while getItem returns a matching code string. The constructor's label list and the ids array are
 * parallel: position n pairs label n with code n. Any method added or reordered must therefore
 * change both at the same index.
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

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private List<String> values;
	/**
	 * Codes follow the label order built in the constructor. For example, position 3 shows "Pix"
	 * and getItem(3) returns "PIX".
	 */
	private String[] ids = {"MONEY", "CREDIT_CARD", "DEBIT_CARD", "PIX", "BOLETO", "CHEQUE", "MONEY_TRANSFER", "OTHER"};
	private Context context;
	
	public PaymentMethodSpinnerAdapter(Context context) {
		this.values = new ArrayList<String>();
		this.values.add("Dinheiro");
		this.values.add("Cartão de Crédito");
		this.values.add("Cartão de Débito");
		this.values.add("Pix");
		this.values.add("Boleto");
		this.values.add("Cheque");
		this.values.add("Transferência Bancária");
		this.values.add("Outro");

		this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes from the label list, so if there were more labels than codes, getItem
		// would throw for the extra positions.
		return values.size();
	}

	@Override
	public String getItem(int position) {
		// The code is returned, not the label shown, so a caller reading the selected item
		// receives a value such as "CREDIT_CARD".
		return ids[position];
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
		view.setText(values.get(position));
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows are inflated new every time and also receive the selector background and
		// padding that the closed view does not have.
		TextView view = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null); 
		view.setTextSize(14);
		view.setTextColor(Color.BLACK);
		view.setText(values.get(position));
		view.setBackgroundResource(R.drawable.event_edit_item_spinner_selector);
		view.setPadding(10, 5, 10, 5);
		return view;
	}
}
