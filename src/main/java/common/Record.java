/*
 * Static key/value store for ScriptObj values, bound to one selected file. select clears the
 * entries and names the file; get, set and del then require a selection. load reads the file into
 * the entries, and save writes all entries and then empties them. Each value is written as a type
 * byte followed by its data, with arrays and maps nested recursively and their sizes written as
 * 16-bit counts.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.ObjVector;

import engine.ShaderException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Record {
	private static String selectedFile;
	private static HashMap entries = new HashMap();

	private static void ensureSelected() {
		if (selectedFile == null) throw new ShaderException("Haven't select data");
	}

	/**
	 * Tags: 1 boolean, 2 int, 3 UTF string, 5 array, 7 float, 8 map of key-value pairs. Any other
	 * tag, including the 0 that writeValue emits for unknown types, clears obj and reads nothing
	 * more.
	 */
	private static void readValue(ScriptObj obj, DataInputStream stream) throws IOException {
		byte type = stream.readByte();
		switch (type) {
		case 1:
			obj.setBol(stream.readBoolean());
			return;
		case 2:
			obj.setNum(stream.readInt());
			return;
		case 3:
			obj.setStr(stream.readUTF());
			return;
		case 5: {
			ObjVector ary = new ObjVector();
			int n = stream.readShort();
			for (int i = 0; i < n; i++) {
				ScriptObj item = new ScriptObj();
				readValue(item, stream);
				ary.append(item);
			}
			obj.setAry(ary);
			return;
		}
		case 7:
			obj.setDec(stream.readFloat());
			return;
		case 8: {
			HashMap map = new HashMap();
			int amount = stream.readShort();
			for (int i = 0; i < amount; i++) {
				ScriptObj key = new ScriptObj();
				ScriptObj value = new ScriptObj();
				readValue(key, stream);
				readValue(value, stream);
				map.put(key, value);
			}
			obj.setMap(map);
			return;
		}
		default:
			obj.clear();
		}
	}

	/**
	 * Mirror of readValue; the tag chosen here from obj.type() decides how readValue decodes the
	 * data that follows.
	 */
	private static void writeValue(ScriptObj obj, DataOutputStream stream) throws IOException {
		int type = obj.type();
		switch (type) {
		case 1:
			stream.writeByte(1);
			stream.writeBoolean(obj.getBol());
			return;
		case 2:
			stream.writeByte(2);
			stream.writeInt(obj.getNum());
			return;
		case 3:
			stream.writeByte(3);
			stream.writeUTF(obj.getStr());
			return;
		case 5: {
			stream.writeByte(5);
			ObjVector ary = obj.getAry();
			int n = ary.size();
			stream.writeShort(n);
			for (int i = 0; i < n; i++) {
				ScriptObj item = (ScriptObj) ary.get(i);
				writeValue(item, stream);
			}
			return;
		}
		case 7:
			stream.writeByte(7);
			stream.writeFloat(obj.getDec());
			return;
		case 8: {
			stream.writeByte(8);
			HashMap map = obj.getMap();
			HashMap.Iterator it = map.keys();
			stream.writeShort(map.size());
			while (it.hasNext()) {
				ScriptObj key = (ScriptObj) it.next();
				ScriptObj value = (ScriptObj) map.get(key);
				writeValue(key, stream);
				writeValue(value, stream);
			}
			return;
		}
		default:
			stream.writeByte(0);
		}
	}

	public static void del(String key) {
		ensureSelected();
		entries.del(key);
	}

	public static void freeAll() {
		selectedFile = null;
		entries.clear();
	}

	public static ScriptObj get(String key) {
		ensureSelected();
		return (ScriptObj) entries.get(key);
	}

	/**
	 * Does not clear first, so entries already present stay unless a key from the file replaces
	 * them. Returns false on a missing file or any read error, and entries may then be partly
	 * filled.
	 */
	public static boolean load() {
		if (!AdaIO.fileIsExist(selectedFile)) return false;
		try {
			DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaIO.getFileContent(selectedFile)));
			int n = stream.readInt();
			for (int i = 0; i < n; i++) {
				String key = stream.readUTF();
				ScriptObj obj = new ScriptObj();
				readValue(obj, stream);
				entries.put(key, obj);
			}
			stream.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * selectedFile stays set, so later calls still pass ensureSelected; errors are ignored.
	 */
	public static void remove() {
		try {
			entries.clear();
			AdaIO.deleteFile(selectedFile);
		} catch (Exception e) {}
	}

	public static boolean save() {
		// Everything is encoded in memory first, so the file is written only after the whole
		// encoding has succeeded.
		ByteArrayOutputStream output = new ByteArrayOutputStream(1 << 13);
		DataOutputStream stream = new DataOutputStream(output);
		boolean result = false;
		try {
			int n = entries.size();
			stream.writeInt(n);
			HashMap.Iterator it = entries.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				ScriptObj obj = (ScriptObj) entries.get(key);
				stream.writeUTF(key);
				writeValue(obj, stream);
			}
			AdaIO.setFileContent(selectedFile, output.toByteArray());
			result = true;
		} catch (Exception e) {}
		// Runs on success and on failure, so the in-memory entries are gone after every save;
		// calling load again brings back what was written.
		entries.clear();
		return result;
	}

	public static boolean select(String file) {
		entries.clear();
		Record.selectedFile = file;
		// Returns whether the file exists, without loading it.
		return AdaIO.fileIsExist(file);
	}

	public static void set(String key, ScriptObj obj) {
		ensureSelected();
		// Stores a new ScriptObj built from the argument, not the caller's object itself.
		obj = new ScriptObj(obj);
		entries.put(key, obj);
	}
}
