/*
 * Renders NotificationItem entries for NotificationsActivity and keeps the stored notification
 * order in shared preferences as a most-recently-used list. Tapping a row's text asks the activity
 * to notify the user with that item's id, then moves its JSON entry to the end of the stored
 * array. Editable rows also get an edit icon that hands the position and item to the activity.
 * findIdByMessage looks up an item by its text and applies the same move. Only the stored JSON is
 * reordered, never the list passed to the constructor.
 */
package com.calvitro.ok.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvitro.ok.NotificationsActivity;
import com.calvitro.ok.R;
import com.calvitro.ok.controller.SharedPreferenceController;
import com.calvitro.ok.models.NotificationItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Notifications adapter
 *
 */
public class NotificationsAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<NotificationItem> notificationsList;

	public NotificationsAdapter(Context context, List<NotificationItem> notificationsList) {
		this.mContext = context;
		this.notificationsList = notificationsList;
	}

	@Override
	public int getCount() {
		return notificationsList.size();
	}

	@Override
	public NotificationItem getItem(int position) {
		return notificationsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A fresh row is inflated on every call; the recycled view argument is not used.
		View rowView = inflater.inflate(R.layout.row_notification_list, null,
				true);

		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);
		txtTitle.setText(getItem(position).getNotification());

		txtTitle.setOnClickListener(new View.OnClickListener() {
			// Item and activity are captured when the row is built, so the click acts on this
			// row's notification; a context that is not a NotificationsActivity makes this cast
			// throw during getView.
			NotificationItem notification = getItem(position);
			NotificationsActivity activity = (NotificationsActivity) mContext;

			@Override
			public void onClick(View v) {
				activity.notifyUser(notification.getId());

				moveLast(notification.getId());
			}
		});

		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

		if (getItem(position).isEditable()) {
			imageView.setImageResource(R.drawable.ic_action_edit);
			imageView.setOnClickListener(new View.OnClickListener() {
				NotificationItem notification = getItem(position);
				NotificationsActivity activity = (NotificationsActivity) mContext;

				@Override
				public void onClick(View v) {
					activity.editNotification(position, notification);
				}
			});

		} else {
			// Non-editable rows hide the icon and zero the row's margins.
			imageView.setVisibility(View.GONE);

			RelativeLayout row = (RelativeLayout) rowView
					.findViewById(R.id.row_notification);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			row.setLayoutParams(params);
		}

		return rowView;
	}

	/**
	 * Rebuilds the stored array without the matching entry, then appends it at the end. Example:
	 * ids [a, b, c] with idNotification b give [a, c, b]. An unknown id leaves the order as it was
	 * but still rewrites it. Entries whose id cannot be read are dropped. If several entries share
	 * the id, only the last one is kept and moved.
	 */
	protected void moveLast(String idNotification) {

		JSONArray allNotifications = SharedPreferenceController.getInstance()
				.getAllNotifications();

		JSONArray newAllNotifications = new JSONArray();
		// -1 means no match was found.
		int indexLast = -1;
		for (int i = 0; i < allNotifications.length(); ++i) {
			try {

				String notificationId = allNotifications.getJSONObject(i)
						.get("id").toString();

				if (notificationId.equals(idNotification)) {
					indexLast = i;
				} else {
					newAllNotifications.put(allNotifications.get(i));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (indexLast >= 0) {
			try {
				newAllNotifications.put(allNotifications.get(indexLast));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Overwrites the stored value with the reordered array as JSON text.
		SharedPreferenceController.getInstance().setNotifications(
				newAllNotifications.toString());
	};

	/**
	 * Linear scan for the first item whose text equals noti, exact and case-sensitive. It returns
	 * that id after moving the item last in storage, or null when nothing matches.
	 */
	public String findIdByMessage(String noti) {

		String idNotification = null;

		for (int i = 0; i < getCount(); ++i) {
			NotificationItem notificationItem = getItem(i);
			if (notificationItem.getNotification().equals(noti)) {
				idNotification = notificationItem.getId();
				moveLast(idNotification);
				break;
			}
		}

		return idNotification;
	}
}
