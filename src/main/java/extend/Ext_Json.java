/*
 * Converts between Gson's JSON tree and script values in both directions. parse runs JsonParser
 * over the text, and toScript rebuilds the tree recursively. toJSONString streams a script value
 * through a JsonWriter using the recursive write, which picks the output form from the value's
 * type code.
 */
package extend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonWriter;

import common.ScriptObj;

import core.HashMap;
import core.ObjVector;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Map;

/**
 * JSON text to script values and back: objects are maps with string keys, arrays are arrays,
 * whole numbers that fit an int are numbers and the others decimals.
 */
public final class Ext_Json {
	/**
	 * Returns null for text that is not JSON.
	 */
	public static ScriptObj parse(String json) {
		try {
			return toScript(JsonParser.parseString(json));
		} catch (JsonParseException e) {
			return null;
		}
	}

	private static ScriptObj toScript(JsonElement element) {
		// JSON null maps to a default-constructed script value rather than to Java null, so array
		// and map slots built here are never null.
		if (element.isJsonNull()) {
			return new ScriptObj();
		}
		if (element.isJsonArray()) {
			ObjVector ary = new ObjVector();
			for (JsonElement item : element.getAsJsonArray()) {
				ary.append(toScript(item));
			}
			return new ScriptObj(ary);
		}
		if (element.isJsonObject()) {
			HashMap map = new HashMap();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				map.put(new ScriptObj(entry.getKey()), toScript(entry.getValue()));
			}
			return new ScriptObj(map);
		}
		JsonPrimitive value = element.getAsJsonPrimitive();
		if (value.isBoolean()) {
			return new ScriptObj(value.getAsBoolean());
		}
		if (value.isString()) {
			return new ScriptObj(value.getAsString());
		}
		BigDecimal number = value.getAsBigDecimal();
		try {
			// Going through BigDecimal lets intValueExact tell exact ints apart. 42 and 4.0 become
			// the number 4 and 42. 2.5 throws here, and so does 3000000000, which is out of int
			// range, so both fall back to a decimal.
			return new ScriptObj(number.intValueExact());
		} catch (ArithmeticException e) {
			return new ScriptObj(number.floatValue());
		}
	}

	/**
	 * Compact when indent is null, otherwise one member a line, nested levels indented by it.
	 */
	public static String toJSONString(ScriptObj obj, String indent) {
		StringWriter out = new StringWriter();
		try {
			JsonWriter writer = new JsonWriter(out);
			if (indent != null) {
				writer.setIndent(indent);
			}
			write(writer, obj);
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toString();
	}

	private static void write(JsonWriter writer, ScriptObj obj) throws IOException {
		// Follows the reference first, so the switch sees the target value's type.
		obj = obj.getRef();
		switch (obj.type()) {
		case 0:
			writer.nullValue();
			break;
		case 1:
			writer.value(obj.getBol());
			break;
		case 2:
			writer.value(obj.getNum());
			break;
		case 7:
			// Boxing selects the Number overload, which writes the Float's own text. As a result,
			// 0.1f comes out as 0.1 instead of its widened double digits.
			writer.value(Float.valueOf(obj.getDec()));
			break;
		case 9:
			writer.value(obj.getBig().value);
			break;
		case 5:
			writer.beginArray();
			ObjVector ary = obj.getAry();
			for (int i = 0; i < ary.size(); i++) {
				write(writer, (ScriptObj) ary.get(i));
			}
			writer.endArray();
			break;
		case 8:
			writer.beginObject();
			HashMap map = obj.getMap();
			HashMap.Iterator keys = map.keys();
			while (keys.hasNext()) {
				Object key = keys.next();
				writer.name(key.toString());
				write(writer, (ScriptObj) map.get(key));
			}
			writer.endObject();
			break;
		default:
			// Any other type code, strings included, is written as its toString text, quoted as a
			// JSON string.
			writer.value(obj.toString());
		}
	}
}
