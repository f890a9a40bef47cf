package panda0.natalia.crasher.android.record;

import org.json.JSONArray;

/**
 * A key and its value; a script's argument list is kept as one value (a JSON array of texts).
 */
public class KVRecord {
	private final String key;
	private final String value;

	public KVRecord(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public static String getValueFromArgs(Object[] args) {
		JSONArray arr = new JSONArray();
		for (Object o : args) {
			arr.put(o == null ? null : String.valueOf(o));
		}
		return arr.toString();
	}

	public static Object[] getArgsFromValue(String value) {
		try {
			JSONArray arr = new JSONArray(value);
			Object[] args = new Object[arr.length()];
			for (int i = 0; i < args.length; i++) {
				args[i] = arr.isNull(i) ? null : arr.getString(i);
			}
			return args;
		} catch (Exception e) {
			return new Object[] { value };
		}
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
