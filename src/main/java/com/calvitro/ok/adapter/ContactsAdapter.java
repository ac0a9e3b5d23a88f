/*
 * Adapts a list of ContactItem to a ListView through the platform's two-line item layout, with the
 * name on the first line and the number on the second. The list starts empty and is replaced
 * wholesale by setContactsList. That setter does not notify observers, so the caller must do so
 * after replacing the list.
 */
package com.calvitro.ok.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvitro.ok.models.ContactItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts adapter: one row per contact number, with its name and number.
 */
public class ContactsAdapter extends BaseAdapter {

	protected final Context mContext;
	/**
	 * Holds the caller's list reference rather than a copy, so later changes to that list show on
	 * the next getView.
	 */
	protected List<ContactItem> contactsList = new ArrayList<ContactItem>();

	public ContactsAdapter(Context context) {
		this.mContext = context;
	}

	public void setContactsList(List<ContactItem> contactsList) {
		this.contactsList = contactsList;
	}

	@Override
	public int getCount() {
		return contactsList.size();
	}

	@Override
	public ContactItem getItem(int position) {
		return contactsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// A recycled row is refilled as it is; only a null view is inflated, with attachToRoot
			// false because the ListView adds the row itself.
			view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		ContactItem contactItem = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(contactItem.getName());
		((TextView) view.findViewById(android.R.id.text2)).setText(contactItem.getPhone());
		return view;
	}
}
