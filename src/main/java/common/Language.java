/*
 * Translation lookup backed by one static table keyed by each source string's hashCode. select
 * loads a resource holding an int count followed by pairs of an int hash and UTF text, adding them
 * to what is already there; given null, it clears the table instead. get returns the text, or the
 * key itself when there is none.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.NumObj;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Language {
	final private static HashMap table = new HashMap(32768);
	final private static NumObj keyHolder = new NumObj(0);

	private static void loadTable(InputStream input) throws Exception {
		DataInputStream stream = new DataInputStream(input);
		int n = stream.readInt();
		for (int i = 0; i < n; i++) {
			NumObj key = new NumObj(stream.readInt());
			String text = stream.readUTF();
			table.put(key, text);
		}
		stream.close();
	}

	public static String get(String key) {
		// Reuses one NumObj as the lookup key, so no new key object is created per call.
		String result = (String) table.get(keyHolder.setValue(key.hashCode()));
		if (result == null) return key;
		else if (key.length() > 2 && key.charAt(key.length() - 2) == '_') {
			System.out.println("translation error " + key + ":" + result);
			return key;
		} else {
			return result;
		}
	}

	public static void select(String resource) {
		if (resource == null) {
			table.clear();
		} else {
			try {
				if (AdaIO.resourceIsExist(resource, true)) {
					InputStream is = AdaIO.getResourceContent(resource);
					loadTable(is);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
