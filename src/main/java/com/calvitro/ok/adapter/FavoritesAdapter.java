/*
 * Shows saved favorite contacts as list rows, building on ContactsAdapter's contactsList and
 * mContext. Each row offers two actions. The delete icon removes the contact from the stored
 * favorites and from the list. Tapping the row opens NotificationsActivity with the contact's
 * phone and name, then moves that contact to the end of the stored favorites. When the last
 * favorite is deleted, the hosting MainActivity's onResume is called, so the adapter needs a
 * MainActivity context.
 */
package com.calvitro.ok.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvitro.ok.MainActivity;
import com.calvitro.ok.NotificationsActivity;
import com.calvitro.ok.R;
import com.calvitro.ok.models.ContactItem;
import com.calvitro.ok.utils.Utils;

/**
 * Favorites Contacts Adapter
 *
 */
public class FavoritesAdapter extends ContactsAdapter {

	/**
	 * One Intent is reused for every row tap; its extras are overwritten before each start.
	 */
	Intent intent;

	public FavoritesAdapter(Context context) {
		super(context);
		intent = new Intent(context, NotificationsActivity.class);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		// Recycled row views are reused; only a null view is inflated.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.row_favorites_list, parent, false);
		}

		ContactItem contactItem = contactsList.get(position);

		TextView name = (TextView) view.findViewById(R.id.txt_name);
		name.setText(contactItem.getName());
		TextView number = (TextView) view.findViewById(R.id.txt_number);
		number.setText(contactItem.getPhone());

		ImageView delete = (ImageView) view.findViewById(R.id.row_favorite_img_delete);
		// The captured position is the index at bind time; notifyDataSetChanged after a delete
		// rebinds rows, so listeners get the new indexes.
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteFavoriteContact(position);
			}
		});

		RelativeLayout rowFavorite = (RelativeLayout) view.findViewById(R.id.row_favorite);
		rowFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ContactItem contactItem = getItem(position);

				intent.putExtra("phone_number", contactItem.getPhone());
				intent.putExtra("contact_name", contactItem.getName());
				mContext.startActivity(intent);
				// Only the stored order changes here; contactsList keeps its current order.
				moveLast(String.valueOf(contactItem.getID()), contactItem.getPhone());
			}
		});

		return view;
	}

	protected void deleteFavoriteContact(int position) {

		ContactItem contactItem = getItem(position);

		String contactId = String.valueOf(contactItem.getID());
		Utils.deleteFavoriteContact(contactId, contactItem.getPhone());

		// Removing the in-memory entry keeps the list in step with storage before the view
		// refresh.
		contactsList.remove(position);

		this.notifyDataSetChanged();

		// When the list becomes empty, MainActivity.onResume is called directly; the cast throws
		// ClassCastException if mContext is another activity.
		if (contactsList.size() == 0) {
			MainActivity activity = (MainActivity) mContext;
			activity.onResume();
		}
	};
	
	/**
	 * Deletes then re-adds the contact so it lands at the end of the stored favorites; if the
	 * delete returns false, nothing is re-added.
	 */
	protected void moveLast(String contactId, String phone) {
		if (Utils.deleteFavoriteContact(contactId, phone)) {
			Utils.addFavoriteContact(contactId, phone);
		}
	};	
}
