/*
 * Loads a resource of "id,json" lines into a map from id to JSON text, keeps the ids in file
 * order, and parses a ScriptObj from the JSON text on each request. Tables sit in a shared
 * MemoryBuffer that is registered with GsMMC at class load. acquire returns the cached table for a
 * name or builds one, and it stamps the table with the current frame tick. isDiscardable reports a
 * table that has not been used in the current frame, and dispose drops the data and returns its
 * counted bytes to GsMMC; after that, size is 0 and the getters return null or throw.
 */
package game.extension;

import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.ScriptObj;

import core.HashMap;
import core.ObjVector;

import engine.GsMMC;
import engine.GsManager;

import extend.Ext_Json;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 将csv文件导入 支持 JSONTABLE = csv Json String
 *
 */
public class JsonTableCache implements MemoryC {

	private static MemoryBuffer cache = new MemoryBuffer(6 * 1024 * 1024, 11 * 1024 * 1024);
	static {
		GsMMC.appendBuffer(cache);
	}

	/**
	 * On a miss, the table is built synchronously by reading and splitting the whole resource
	 * before it is cached.
	 */
	public static JsonTableCache acquire(String resourceName) {
		JsonTableCache jt = (JsonTableCache) cache.get(resourceName);
		if (jt == null) {
			jt = new JsonTableCache(resourceName);
			cache.put(jt);
		}
		// The tick is stamped on hits and misses alike, so the table is not discardable for the
		// rest of this frame.
		jt.lastUsedTick = GsManager.getFrameTick();
		return jt;
	}

	public static void disposeAll() {
		cache.freeAll();
	}

	/**
	 * startEndIndex[0] is the token start and [1] is the scan position. Both end just past the
	 * separator, or the line break ("\r\n" or "\n") for '\r'; the last line may end without one.
	 * Scanning off the end for ',' gives null.
	 */
	private static String readToken(byte[] bs, int[] startEndIndex, char separator) throws Exception {

		// 搜索分隔符 , \r
		while (startEndIndex[1] < bs.length && bs[startEndIndex[1]] != separator && !(separator == '\r' && bs[startEndIndex[1]] == '\n')) {
			startEndIndex[1]++;
		}
		if (startEndIndex[1] >= bs.length && separator != '\r') {
			System.err.println("need separator or new line");
			return null;
		}
		String str = new String(bs, startEndIndex[0], startEndIndex[1] - startEndIndex[0], "UTF-8");
		if (startEndIndex[1] < bs.length) {
			startEndIndex[1] += (bs[startEndIndex[1]] == '\r' && startEndIndex[1] + 1 < bs.length && bs[startEndIndex[1] + 1] == '\n') ? 2 : 1;
		}
		startEndIndex[0] = startEndIndex[1];
		return str;
	}
	
	private String resourceName;
	private int lastUsedTick; // 上一次使用时的time

	private HashMap jsonById;
	private ArrayList<Integer> keys;
	private int memoryBytes;

	public JsonTableCache(String resourceName) {
		this.resourceName = resourceName;
		InputStream input = null;
		try {
			input = AdaIO.getResourceContent(resourceName);
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			input.close();

			jsonById = new HashMap();
			keys = new ArrayList<Integer>();

			int[] startEndIndex = new int[] { 0, 0 };

			// The loop runs only while at least five bytes remain unread; a trailing fragment of
			// four bytes or fewer is ignored.
			while (startEndIndex[1] < buffer.length - 4) {

				// id

				String idstr = JsonTableCache.readToken(buffer, startEndIndex, ',');
				memoryBytes += 4;
				// 消除换行符 \r
				String jsonStr = JsonTableCache.readToken(buffer, startEndIndex, '\r');

				// Every two-character sequence of backslash and n becomes a doubled backslash
				// followed by n.
				if (jsonStr.indexOf("\\n") >= 0) {
					// json 必须用 \\n ,否则在解析过程中\n 解析为换行
					jsonStr = jsonStr.replaceAll("\\\\n", "\\\\\\\\n");

				}
				memoryBytes += jsonStr.length() * 2;// 2 byte per char

				// A non-numeric id, such as a header row, throws NumberFormatException, which ends
				// the load below. A repeated id is added to keys twice while the map keeps the
				// later JSON, so size() can be smaller than the key count.
				int id = Integer.valueOf(idstr);
				keys.add(id);
				jsonById.put(id, jsonStr);
			}

			// Memory is applied only once the whole resource has parsed; a failure applies none.
			GsMMC.applyMemory(memoryBytes);

		} catch (Exception e) {
			// Any failure, including I/O, becomes a RuntimeException that carries only the
			// resource name.
			throw new RuntimeException("Don't load " + resourceName);
		}

	}

	@Override
	public boolean equals(Object o) {
		// Compares the resource name against a String name or another JsonTableCache's name.
		if (o instanceof String)
			return resourceName.equals(o);
		if (o instanceof JsonTableCache)
			return resourceName.equals(((JsonTableCache) o).resourceName);
		return false;
	}

	@Override
	public int hashCode() {
		return resourceName.hashCode();
	}

	/**
	 * index is a position in file order, not an id.
	 */
	public ScriptObj getJsonAt(int index) {
		// 获取 index key的json
		if (keys == null || jsonById == null)
			return null;
		if (index < 0 || index >= keys.size()) {
			String err = String.format("invalid index:%d size:%d", index, keys.size());
			throw new IndexOutOfBoundsException(err);
		}
		String json = (String) jsonById.get(keys.get(index));
		return Ext_Json.parse(json);
	}

	public ScriptObj getJsonById(int id) {
		String json = (String) jsonById.get(id);
		if (json != null)
			return Ext_Json.parse(json);
		else
			return null;
	}

	public int size() {
		if (jsonById == null)
			return 0;
		return jsonById.size();
	}

	public ScriptObj getKeys() {
		if (keys == null)
			return null;
		ObjVector v = new ObjVector();
		for (int i = 0, n = keys.size(); i < n; i++) {
			v.append(new ScriptObj(keys.get(i).intValue()));
		}
		return new ScriptObj(v);
	}

	public int getKeyAt(int index) {
		if (keys == null) {
			throw new RuntimeException("invalid keys");
		} else if (index < 0 || index >= keys.size()) {
			String err = String.format("invalid index:%d size:%d", index, keys.size());
			throw new RuntimeException(err);
		}
		return keys.get(index).intValue();
	}

	public ScriptObj toJsonMap() {
		if (jsonById == null)
			return null;
		// 生成一个新map ,每个元素为一个js对象
		HashMap newJsonMap = new HashMap();
		
		HashMap.Iterator iterator = jsonById.keys();
		while (iterator.hasNext()) {
			int id = (Integer) iterator.next();
			String json = (String) jsonById.get(id);
			ScriptObj jso = Ext_Json.parse(json);
			newJsonMap.put(new ScriptObj(id), jso);
		}
		return new ScriptObj(newJsonMap);

	}

	public ScriptObj toJsonArrayWithId() {
		// 生成一个新array ,每个元素为一个js对象 增加一个下标记录id
		if (jsonById == null || keys == null)
			return null;
		ScriptObj ID = new ScriptObj("_id_");
		int n = keys.size();
		ObjVector newJsonArray = new ObjVector(n);
		for (int i = 0; i < n; i++) {
			int id = keys.get(i);
			String jsonstr = (String) jsonById.get(id);
			ScriptObj jsonObj = Ext_Json.parse(jsonstr);
			// Each parsed row gets an extra "_id_" entry, which requires each row's JSON to be an
			// object.
			jsonObj.getMap().put(ID, new ScriptObj(id));
			newJsonArray.append(jsonObj);
		}
		return new ScriptObj(newJsonArray);
	}
	
	@Override
	public void dispose() {
		keys = null;
		jsonById = null;
		GsMMC.freeMemory(memoryBytes);// release memory
		memoryBytes = 0;
	}

	@Override
	public int getMemory() {
		return memoryBytes;
	}

	@Override
	public boolean isDiscardable() {
		// The table is discardable only once the frame tick has moved past the tick of its last
		// acquire.
		return lastUsedTick < GsManager.getFrameTick();
	}
}
