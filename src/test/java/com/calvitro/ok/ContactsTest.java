/*
 * Tests the favourites list on MainActivity and the contact picker in ContactsActivity against the
 * fake contacts provider. Rows are seeded as flat id, name, number triples, and favourites are
 * stored as comma-separated id:number pairs. Each test checks what is listed, in which order, and
 * which intent a tap starts.
 */
package com.calvitro.ok;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvitro.ok.models.ContactItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ContactsTest extends AppTestBase {

	/**
	 * Groups the flat arguments in threes: id, name, number.
	 */
	void contacts(String... rows) {
		for (int i = 0; i < rows.length; i += 3) {
			sContacts.add(Arrays.copyOfRange(rows, i, i + 3));
		}
	}

	static void assertOpensNotifications(Intent intent, String number, String name) {
		assertEquals(NotificationsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(number, intent.getStringExtra("phone_number"));
		assertEquals(name, intent.getStringExtra("contact_name"));
	}

	@Test
	public void favoritesAreListedNewestFirstOpenedAndDeleted() {
		contacts("1", "Ana", "+34 600 000 001", "2", "Bob", "+34600000002");
		prefs().setNumberFirstTime("+34600111222");
		// Bob is stored last but listed first, which shows the favourites are listed newest first.
		prefs().setFavoriteContacts("1:+34600000001,2:+34600000002");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listView1);
		assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());
		assertEquals("Bob", ((ContactItem) list.getItemAtPosition(0)).getName());
		// getView builds a fresh row, so its click listeners can be fired directly.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.row_favorite).performClick();
		assertOpensNotifications(started(main), "+34600000002", "Bob");
		// Deleting Bob leaves only Ana in both the stored string and the adapter; deleting her too
		// makes the empty view visible.
		row.findViewById(R.id.row_favorite_img_delete).performClick();
		assertEquals("1:+34600000001", prefs().getFavoriteContacts()[0]);
		assertEquals(1, prefs().getFavoriteContacts().length);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.row_favorite_img_delete).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void contactsAreListedOnePerValidNumberAlphabetically() throws Exception {
		// Zoe's local number gets the SIM country prefix, Bad's number 12 is dropped, and the two
		// Anas stay separate rows. That gives three rows sorted by name, with Zoe last at position
		// 2.
		contacts("1", "Zoe", "600 000 003", "2", "Ana", "+34600000001", "3", "Bad", "12", "4", "Ana", "+34600000004");
		Activity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.activity_contacts_lv);
		// The list is filled asynchronously, so the test waits for the adapter to be set.
		await(() -> list.getAdapter() != null);
		assertEquals(3, list.getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Zoe", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("+34600000003", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		// Position 1 is the second Ana, id 4; tapping her stores her as the newest favourite and
		// opens the notifications screen for her number.
		list.performItemClick(null, 1, 1);
		assertEquals("4:+34600000004", prefs().getFavoriteContacts()[0]);
		assertOpensNotifications(started(activity), "+34600000004", "Ana");
	}

	@Test
	public void noContactsShowsTheEmptyText() throws Exception {
		Activity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		// With no rows, the empty text becomes visible once loading ends.
		await(() -> activity.findViewById(R.id.contacts_empty).getVisibility() == View.VISIBLE);
	}
}
