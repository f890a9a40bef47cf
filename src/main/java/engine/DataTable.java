package engine;

import adapter.AdaIO;

import common.ScriptObj;
import common.Toolkit;

import core.HashMap;
import core.NumObj;
import core.ObjVector;

import extend.Ext_Json;

import java.io.InputStream;

/**
 * A data table, resource NNNN.te: a JSON array of rows, each an array of column values. Row 0
 * names the columns; data rows are numbered from 1. Loaded tables stay until removed.
 */
public final class DataTable {
	private static HashMap tables = new HashMap();
	private static NumObj key = new NumObj(0);

	private ObjVector rows;

	private DataTable(int id) {
		String name = Toolkit.transName(id, ".te");
		try {
			InputStream stream = AdaIO.getResourceContent(name);
			byte[] data = new byte[stream.available()];
			stream.read(data);
			stream.close();
			rows = Ext_Json.parse(new String(data, "UTF-8")).getAry();
		} catch (Exception e) {
			throw new ShaderException("Don't load table " + name);
		}
	}

	public static DataTable getTable(int id) {
		DataTable table = (DataTable) tables.get(key.setValue(id));
		if (table == null) {
			table = new DataTable(id);
			tables.put(new NumObj(id), table);
		}
		return table;
	}

	public static int countRows(int id) {
		return getTable(id).rows.size() - 1;
	}

	/**
	 * The row as an array of its values, or with named set as a map from column name to value.
	 */
	public static ScriptObj query(int id, int row, boolean named) {
		return queryFiltered(id, row, null, named);
	}

	/**
	 * Like query, with only the columns listed, by index or by name; null lists all.
	 */
	public static ScriptObj queryFiltered(int id, int row, ObjVector columns, boolean named) {
		ObjVector values = new ObjVector();
		getTable(id).loadRows(row, values, true);
		ScriptObj result = new ScriptObj();
		for (int i = 0; i < values.size(); i += 2) {
			ScriptObj name = (ScriptObj) values.get(i);
			if (columns != null && columns.indexOf(name) < 0 && columns.indexOf(new ScriptObj(i / 2)) < 0)
				continue;
			if (named)
				result.setMVal(name, (ScriptObj) values.get(i + 1));
			else
				result.append((ScriptObj) values.get(i + 1));
		}
		return result;
	}

	/**
	 * Appends copies of the row's values to out, each after its column name when named is set.
	 */
	public void loadRows(int row, ObjVector out, boolean named) {
		ObjVector names = ((ScriptObj) rows.get(0)).getAry();
		ObjVector values = ((ScriptObj) rows.get(row)).getAry();
		for (int i = 0; i < values.size(); i++) {
			if (named)
				out.append(names.get(i));
			out.append(((ScriptObj) values.get(i)).copy());
		}
	}

	public static void removeTable(int id) {
		tables.del(key.setValue(id));
	}

	public static void releaseAll() {
		tables.clear();
	}
}
