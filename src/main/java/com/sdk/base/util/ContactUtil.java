/*
 * Queries the contacts provider for the display name and number of every phone entry and returns
 * them flattened into one list.
 */
package com.sdk.base.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's contacts.
 */
public class ContactUtil {
	private static ContactUtil instance;
	private Context context;

	public static ContactUtil getThis(Context context) {
		if (instance == null) {
			instance = new ContactUtil();
		}
		// The context is replaced on every call, so the shared instance always uses the latest
		// caller's context.
		instance.context = context;
		return instance;
	}

	/** name, number, name, number, ... */
	public List<String> getPeopleInPhone2() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		// query can return null; an empty list is returned then.
		if (cursor == null) {
			return list;
		}
		// The cursor is closed even if reading throws; a contact with several numbers appears once
		// per number.
		try {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
				list.add(cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
