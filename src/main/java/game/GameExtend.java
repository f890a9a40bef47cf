/*
 * Routes script function calls by name to the game's CSV, JSON table, word filter, random, version
 * list, sort, action, socket, DES codec and HTTP helpers, turning script values into Java
 * arguments and results back into ret. invokeFunction clears ret, runs the matching case and
 * returns false only for an unknown name. Any failure comes out as a ShaderException that names
 * the function. One EncryptedSocket lives in the socket field across calls: EncryptedSocket_4
 * replaces it, and EncryptedSocket_close_0, restart and destroy close it. toArray and quickSort
 * build script arrays in ret, and readResource loads bytes for the version list parser.
 */
package game;

import adapter.AdaIO;

import common.Extend;
import common.ScriptObj;

import core.ObjVector;

import engine.GsVM;
import engine.ShaderException;

import game.extension.BlackWordFilter;
import game.extension.JsonTableCache;
import game.extension.LcgRandom;
import game.extension.VersionListParser;
import game.platform.ActionManager;
import game.server.CsvManager;
import game.socket.DesBase64Codec;
import game.socket.EncryptedSocket;
import game.socket.HttpLoader;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Hands the game's own helpers to the scripts. Each function is named after the helper method it
 * calls, ending in its argument count.
 */
public class GameExtend implements Extend {
	/**
	 * The only socket the scripts can reach; null until EncryptedSocket_4 runs and null again
	 * after closeSocket.
	 */
	private EncryptedSocket socket;

	@Override
	public boolean invokeFunction(GsVM vm, String name, ScriptObj[] args, ScriptObj ret) {
		// Cleared first, so a case that sets nothing, or a null list handed to toArray, leaves the
		// script with a cleared value.
		ret.clear();
		try {
			switch (name) {
			case "CsvManager_loadDirectory_1":
				// An argument whose type() is 0 reaches loadDirectory as null instead of being
				// read as a string.
				CsvManager.loadDirectory(args[0].type() == 0 ? null : args[0].getStr());
				break;
			case "CsvManager_getTextByIndex_2":
				ret.setStr(CsvManager.getTextByIndex(args[0].getStr(), args[1].getNum()));
				break;
			case "CsvManager_getTextById_2":
				ret.setStr(CsvManager.getTextById(args[0].getStr(), args[1].getNum()));
				break;
			case "CsvManager_getIds_1":
				toArray(CsvManager.getIds(args[0].getStr()), ret);
				break;
			case "CsvManager_getAllTexts_1":
				toArray(CsvManager.getAllTexts(args[0].getStr()), ret);
				break;
			case "CsvManager_getRowCount_1":
				ret.setNum(CsvManager.getRowCount(args[0].getStr()));
				break;
			case "JsonTableCache_getJsonAt_2":
				// Every JsonTableCache case first acquires the table named by the first argument,
				// then reads from that table.
				ret.set(JsonTableCache.acquire(args[0].getStr()).getJsonAt(args[1].getNum()));
				break;
			case "JsonTableCache_getJsonById_2":
				ret.set(JsonTableCache.acquire(args[0].getStr()).getJsonById(args[1].getNum()));
				break;
			case "JsonTableCache_size_1":
				ret.setNum(JsonTableCache.acquire(args[0].getStr()).size());
				break;
			case "JsonTableCache_getKeys_1":
				ret.set(JsonTableCache.acquire(args[0].getStr()).getKeys());
				break;
			case "JsonTableCache_getKeyAt_2":
				ret.setNum(JsonTableCache.acquire(args[0].getStr()).getKeyAt(args[1].getNum()));
				break;
			case "JsonTableCache_toJsonMap_1":
				ret.set(JsonTableCache.acquire(args[0].getStr()).toJsonMap());
				break;
			case "JsonTableCache_toJsonArrayWithId_1":
				ret.set(JsonTableCache.acquire(args[0].getStr()).toJsonArrayWithId());
				break;
			case "JsonTableCache_disposeAll_0":
				JsonTableCache.disposeAll();
				break;
			case "BlackWordFilter_loadFilters_0":
				BlackWordFilter.loadFilters();
				break;
			case "BlackWordFilter_containsBlackWord_1":
				ret.setBol(BlackWordFilter.containsBlackWord(args[0].getStr()));
				break;
			case "BlackWordFilter_maskBlackWords_1":
				ret.setStr(BlackWordFilter.maskBlackWords(args[0].getStr()));
				break;
			case "LcgRandom_setSeed_1":
				LcgRandom.getInstance().setSeed(args[0].getNum());
				break;
			case "LcgRandom_getSeed_0":
				ret.setNum(LcgRandom.getInstance().getSeed());
				break;
			case "LcgRandom_nextFloat_0":
				ret.setDec(LcgRandom.getInstance().nextFloat());
				break;
			case "LcgRandom_nextInt_1":
				ret.setNum(LcgRandom.getInstance().nextInt(args[0].getNum()));
				break;
			case "LcgRandom_nextIntInRange_2":
				ret.setNum(LcgRandom.getInstance().nextIntInRange(args[0].getNum(), args[1].getNum()));
				break;
			case "VersionListParser_parseVersionList_1":
				ret.setStr(VersionListParser.parseVersionList(readResource(args[0].getStr())));
				break;
			case "ObjQuickSort_quickSort_1":
				quickSort(args[0].getAry(), ret);
				break;
			case "ActionManager_doAction_2":
				ObjVector params = args[1].getAry();
				Object[] param = new Object[params.size()];
				// Each parameter is passed as its toString text, so a script number 3 reaches
				// doAction as a string.
				for (int i = 0; i < param.length; i++) {
					param[i] = params.get(i).toString();
				}
				ActionManager.doAction(args[0].getStr(), param);
				break;
			case "ActionManager_getState_0":
				ret.setNum(ActionManager.getState());
				break;
			case "ActionManager_getResult_0":
				Object[] result = ActionManager.getResult();
				// A null result leaves ret cleared; otherwise the array is wrapped as a list for
				// toArray.
				toArray(result == null ? null : Arrays.asList(result), ret);
				break;
			case "EncryptedSocket_setAesKey_1":
				EncryptedSocket.setAesKey(args[0].getStr());
				break;
			case "EncryptedSocket_4":
				// The old socket is closed before the new one replaces it, so no earlier
				// connection is left open.
				closeSocket();
				socket = new EncryptedSocket(args[0].getStr(), args[1].getNum(), args[2].getNum(), args[3].getNum());
				break;
			case "EncryptedSocket_getState_0":
				// With no socket open, the state is -1, send answers false and receive answers
				// null, instead of the call failing.
				ret.setNum(socket == null ? -1 : socket.getState());
				break;
			case "EncryptedSocket_send_1":
				ret.setBol(socket != null && socket.send(args[0].getStr()));
				break;
			case "EncryptedSocket_receive_0":
				ret.setStr(socket == null ? null : socket.receive());
				break;
			case "EncryptedSocket_close_0":
				closeSocket();
				break;
			case "DesBase64Codec_encryptText_2":
				// A new codec is built from the key in args[0] on every call, so nothing carries
				// over between calls.
				ret.setStr(new DesBase64Codec(args[0].getStr()).encryptText(args[1].getStr()));
				break;
			case "DesBase64Codec_decryptText_2":
				ret.setStr(new DesBase64Codec(args[0].getStr()).decryptText(args[1].getStr()));
				break;
			case "DesBase64Codec_signPayload_1":
				ret.setStr(DesBase64Codec.signPayload(args[0].getStr()));
				break;
			case "HttpLoader_request_3":
				HttpLoader.request(args[0].getStr(), args[1].type() == 0 ? null : args[1].getStr(), args[2].getBol());
				break;
			case "HttpLoader_getStatus_0":
				ret.setNum(HttpLoader.getStatus());
				break;
			case "HttpLoader_getData_0":
				byte[] data = HttpLoader.getData();
				// The response bytes are decoded as UTF-8; when there is no data yet, the result
				// is a null string.
				ret.setStr(data == null ? null : new String(data, "UTF-8"));
				break;
			case "HttpLoader_getDownloadedBytes_0":
				ret.setNum(HttpLoader.getDownloadedBytes());
				break;
			case "HttpLoader_getTotalBytes_0":
				ret.setNum(HttpLoader.getTotalBytes());
				break;
			default:
				// An unknown name returns false and leaves ret cleared.
				return false;
			}
		} catch (ShaderException e) {
			// This is already a script error, so it passes on without a second name prefix.
			throw e;
		} catch (Exception e) {
			// Any other failure is wrapped with the function name; for example, too few arguments
			// to LcgRandom_nextInt_1 becomes "LcgRandom_nextInt_1:
			// java.lang.ArrayIndexOutOfBoundsException ...".
			throw new ShaderException(name + ": " + e);
		}
		return true;
	}

	/**
	 * A list of numbers or texts as a script array; null stays null.
	 */
	private static void toArray(List<?> list, ScriptObj ret) {
		if (list == null)
			return;
		ObjVector ary = ret.getAry();
		for (Object item : list) {
			// Integer items become script numbers; anything else, including other number types,
			// becomes its String.valueOf text.
			ary.append(item instanceof Integer ? new ScriptObj((Integer) item) : new ScriptObj(String.valueOf(item)));
		}
	}

	/**
	 * Sorts [name, weight] pairs by ascending weight and returns the names in that order.
	 */
	private static void quickSort(ObjVector pairs, ScriptObj ret) {
		ObjVector items = new ObjVector();
		for (int i = 0; i < pairs.size(); i++) {
			ScriptObj pair = (ScriptObj) pairs.get(i);
			// Each pair's first element is used as its toString text and its second as a
			// whole-number weight.
			items.append(new SortItem(pair.getAVal(0).toString(), pair.getAVal(1).getNum()));
		}
		// The bounds are inclusive, hence size() - 1; afterwards only each SortItem's name is
		// copied out.
		ObjQuickSort.quickSort(items, 0, items.size() - 1);
		ObjVector names = ret.getAry();
		for (int i = 0; i < items.size(); i++) {
			names.append(new ScriptObj(((SortItem) items.get(i)).name));
		}
	}

	private static byte[] readResource(String name) throws Exception {
		InputStream stream = AdaIO.getResourceContent(name);
		// The buffer is sized from available() and filled by a single read call.
		byte[] data = new byte[stream.available()];
		stream.read(data);
		stream.close();
		return data;
	}

	private void closeSocket() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	@Override
	public void restart() {
		// A restarted script run begins with no open socket.
		closeSocket();
	}

	@Override
	public void destroy() {
		// Tearing down the extension closes the socket too.
		closeSocket();
	}
}
