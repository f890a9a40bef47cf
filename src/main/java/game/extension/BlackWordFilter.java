/*
 * Finds and masks blocked words by walking text through seven word trees that are loaded from
 * resources as JSON. Each node has a character "c", a child array "nodes" and a "flag" that is 1
 * where a word ends. loadFilters must run first; until it does, containsBlackWord returns false
 * and maskBlackWords returns its input unchanged. Both methods split the text into UTF-8
 * characters with splitCharacters and apply every tree in turn, and they share the static filters
 * list under the class lock.
 */
package game.extension;

import adapter.AdaIO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 黑字过滤器
 *
 */
public class BlackWordFilter {

	/**
	 * Entries follow the order of the file names in loadFilters; loadResourceJson returns null for
	 * a resource it cannot read or parse, and that null is stored too.
	 */
	private static ArrayList<JsonObject> filters;// 过滤文件集合

	/**
	 * Each call builds a new list and replaces the old one while holding the class lock.
	 */
	public synchronized static void loadFilters() {
		String[] filePaths = new String[] { "blackword1.csv", "blackword2.csv", "blackword3.csv", "blackword4.csv",
				"blackword5.csv", "blackword6.csv", "blackword7.csv" };

		filters = new ArrayList<JsonObject>(filePaths.length);
		for (String filePath : filePaths) {
			filters.add(loadResourceJson(filePath));
		}
	}

	/**
	 * 是否包含黑字
	 */
	public synchronized static boolean containsBlackWord(String string) {
		if (filters == null)
			return false;

		for (int i = 0, n = filters.size(); i < n; i++) {
			if (BlackWordFilter.containsWord(filters.get(i), string))
				return true;
		}
		return false;
	}

	/**
	 * 屏蔽黑字
	 */
	public synchronized static String maskBlackWords(String string) {
		if (filters == null)
			return string;

		for (int i = 0, n = filters.size(); i < n; i++) {
			// Each tree masks the output of the one before it, so words from different trees are
			// masked independently.
			string = maskMatches(filters.get(i), string);
		}
		return string;
	}

	/**
	 * A byte with its high bit set starts one character of 2, 3 or 4 bytes, as its lead bits give. Any other byte is one
	 * character. For example, "ab中" is 5 bytes and gives 3 items.
	 */
	public static ArrayList<String> splitCharacters(String string) {
		ArrayList<String> r = new ArrayList<String>();
		try {

			byte[] bs = string.getBytes("UTF-8");
			for (int i = 0, n = bs.length; i < n;) {
				if (bs[i] < 0) {
					int len = (bs[i] & 0xE0) == 0xC0 ? 2 : (bs[i] & 0xF0) == 0xE0 ? 3 : 4;
					r.add(new String(bs, i, len, "UTF-8"));// 非ASCII字符占2到4个字节
					i += len;
				} else {
					r.add(new String(bs, i, 1));// 英文数字符号占1个字节
					i += 1;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.out);
		}
		return r;
	}

	/**
	 * Walks the tree one character at a time and records the indexes matched so far in wildcards;
	 * on a dead end, k steps back by that count so matching restarts one character after the match
	 * start. A space is skipped when no match is in progress, and inside a match it keeps the
	 * current node. For example, with the word "ab" in the tree, "a b" matches indexes 0, 1 and 2
	 * and becomes "* *".
	 */
	public static String maskMatches(JsonObject x, String string) {
		ArrayList<String> characters = splitCharacters(string);
		ArrayList<Integer> wildcards = new ArrayList<Integer>();
		JsonObject o = x;
		for (int k = 0, kN = characters.size(); kN > k; k++) {
			String c = characters.get(k);
			if (c.equals(" ") && wildcards.isEmpty())
				continue;
			if (!c.equals(" ")) {
				JsonArray arr = o.getAsJsonArray("nodes");
				int j = 0, n = arr.size();
				for (; j < n; j++) {
					o = arr.get(j).getAsJsonObject();
					if (o.get("c").getAsString().equals(c))
						break;
				}
				if (j == n) {
					o = null;
				}
			}

			if (o == null) {// 不匹配，回退到本次匹配起点的下一个字重新匹配
				k -= wildcards.size();
				wildcards = new ArrayList<Integer>();
				o = x;
				continue;
			}

			// A flag other than 1 means only a prefix has matched so far, so this index is held
			// until the word completes or fails.
			if (o.get("flag").getAsInt() != 1) {// 匹配到一个字符，沿当前节点继续匹配
				wildcards.add(k);
				continue;
			}
			// 遇到黑字了
			// 这个字也加进去
			wildcards.add(k);
			// Spaces inside a match keep their place and are not masked.
			for (int i = 0, n = wildcards.size(); i < n; i++) {
				if (!characters.get(wildcards.get(i)).equals(" "))
					characters.set(wildcards.get(i), "*");
			}
			wildcards = new ArrayList<Integer>();
			o = x;
		}
		String result = "";
		for (int k = 0, kN = characters.size(); kN > k; k++) {
			result += characters.get(k);
		}
		return result;
	}

	/**
	 * 判断字符串是否包含黑字
	 */
	public static boolean containsWord(JsonObject x, String string) {
		ArrayList<String> characters = splitCharacters(string);
		ArrayList<Integer> wildcards = new ArrayList<Integer>();
		JsonObject o = x;
		for (int i = 0, n = characters.size(); n > i; i++) {
			String c = characters.get(i);
			if (!c.equals(" ")) {
				JsonArray arr = o.getAsJsonArray("nodes");
				int j = 0, k = arr.size();
				for (; j < k; j++) {
					o = arr.get(j).getAsJsonObject();
					if (o.get("c").getAsString().equals(c))
						break;
				}
				if (j == k) {
					o = null;
				}
			}

			if (o == null) {// 不匹配，回退到本次匹配起点的下一个字重新匹配
				i -= wildcards.size();
				wildcards = new ArrayList<Integer>();
				o = x;
				continue;
			}

			if (o.get("flag").getAsInt() == 1) {// 遇到黑字了
				return true;
			}
			wildcards.add(i);// 只有在成功匹配到一个字才会添加
		}
		return false;
	}

	/**
	 * 列出指定目录下所有csv文件的文件名
	 */
	public static ArrayList<String> listBlackwordFiles(String path) {
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(path);
		if (!file.exists()) {
			System.err.println(path + "not found.");
			return list;
		}

		if (!file.isDirectory()) {
			System.err.println(path + "is not a directory");
			return list;
		}

		try {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					if ((!f.isDirectory()) && f.isFile()) {
						String fileName = f.getName();
						if (fileName.endsWith(".csv")) {
							list.add(fileName);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return list;
	}

	/**
	 * Reads the resource in one read sized by available(), drops everything up to and including
	 * the first comma, and parses the rest as a JSON object; a missing comma or any exception
	 * gives null.
	 */
	private static JsonObject loadResourceJson(String resourceName) {
		InputStream input = null;
		try {
			input = AdaIO.getResourceContent(resourceName);
			byte[] data = new byte[input.available()];
			input.read(data);
			String json = new String(data, "UTF-8");
			int i = json.indexOf(",");
			if (i == -1) {
				return null;
			}
			String trimedJson = json.substring(i + 1);
			String decodeJson = new String(trimedJson.getBytes("UTF-8"), "UTF-8");
			Gson gson = new Gson();
			JsonObject obj = gson.fromJson(decodeJson, JsonObject.class);
			return obj;
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e2) {
				}
			}

		}
		return null;
	}

	/**
	 * 从文件中导入json，第一个逗号之前的内容被跳过
	 */
	public static JsonObject loadFileJson(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			System.err.println(filePath + "not found.");
			return null;
		}

		if (!file.isFile()) {
			System.err.println(filePath + "is not a file.");
			return null;
		}

		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
			// The whole file is taken in a single read sized by available().
			byte[] data = new byte[input.available()];
			input.read(data);
			String json = new String(data, "UTF-8");
			int i = json.indexOf(",");
			if (i == -1) {
				return null;
			}
			String trimedJson = json.substring(i + 1);
			Gson gson = new Gson();
			JsonObject obj = gson.fromJson(trimedJson, JsonObject.class);
			return obj;
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e2) {
				}
			}

		}
		return null;
	}
}
