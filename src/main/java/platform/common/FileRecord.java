/*
 * Persists a string-to-string map in one file on external storage, as a Java-serialized HashMap
 * that is gzip-compressed and then Base64-encoded. Each public operation reads the whole file into
 * a map, changes it, and writes the whole map back, with no caching. Two callers interleaving this
 * read-modify-write can therefore overwrite each other's changes. The static filePath and fileName
 * pick the file for every later call.
 */
package platform.common;

import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.util.EncodingUtils;

public class FileRecord {

	final static String TAG = "SdkInvoker";
	
	public static String fileName = "data.txt";
	
	public static String filePath = "notes";
	
	/**
	 * Folder is relative to the external storage root; the defaults give notes/data.txt, and the
	 * change applies to every later call.
	 */
	public static void loadRecord(String folder , String name){
		filePath = folder;
		fileName = name;
	}
	
	@SuppressWarnings("unchecked")
	public static void saveFileRecord(String key, String value) {
		Map<String, String> map = readRecord();
		map.put(key, value);
		saveRecord(map);
	}

	/**
	 * Flattens the map into an array: first the entry count as a string, then alternating keys and
	 * values. For example {a=1} gives ["1","a","1"] and an empty map gives ["0"]; pair order
	 * follows HashMap iteration.
	 */
	public static Object[] readFileRecord() {
		Map<String, String> map = readRecord();
		int len = map.size();
		List<String> list = new ArrayList<String>();
		list.add(""+len);
		if (len == 0) {
			return list.toArray();
		}
		Set<Entry<String, String>> set = map.entrySet();
		Iterator<Entry<String, String>> it = set.iterator();
		while (it.hasNext()) {
			Entry<String, String> entry= it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			list.add(key);
			list.add(value);
		}
		return list.toArray();
	}

	/**
	 * Returns null both when the key is absent and when its stored value is null.
	 */
	public static String readFileRecord(String key) {
		Map<String, String> map = readRecord();
		String str = null;
		if (map.containsKey(key)) {
			str = map.get(key);
		}
		return str;
	}	
	
	public static Map<String, String> readFileRecordMap() {
		Map<String, String> map = readRecord();
		return map;
	}
	
	public static void clearFileRecord() {
		Map<String, String> map = readRecord();
		map.clear();
		saveRecord(map);
	}

	@SuppressWarnings("unchecked")
	public static void deleteFileRecord(String key) {
		// The file is rewritten only when the key was present.
		Map<String, String> map = readRecord();
		if (map.containsKey(key)) {
			map.remove(key);
			saveRecord(map);
		}
	}

	private static void saveRecord(Map<String, String> map) {
		if (map == null) {
			return;
		}
		String str = objectToString(map);
		wirteFile(str);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> readRecord() {
		String str = readFile();
		Map map = null;
		// An empty file (new, or not creatable) gives a fresh empty map. A string that fails to
		// decode also gives an empty map, so the next save replaces that unreadable content.
		if ("".equals(str)) {
			map = new HashMap();
			return map;
		}
		try {
			map = (Map) stringToRecordMap(str);
		} catch (Exception e) {
			e.printStackTrace();
			map = new HashMap();
		}
		return map;
	}

	// 创建文件
	private static File createFile() {
		// 获取到sdcard的路径
		File directory = Environment.getExternalStorageDirectory();
		// The folder and an empty file are created on first use, so reads never see a missing
		// file; null means only that creating it failed.
		String path= directory.getPath() + "/" + filePath;
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// 在sdcard下创建自己的txt文件，等待写入
		String fileStr = directory.getPath() + "/" + filePath + "/" + fileName;
		File f = new File(fileStr);
		// 判断文件是否存在
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return f;
	}

	// 写入文件
	private static void wirteFile(String content) {
		try {
			File f = createFile();
			if (f == null) {
				return;
			}
			// 获取到输出流
			FileOutputStream outputStream = new FileOutputStream(f);
			try {
				// getBytes uses the default charset while readFile decodes as UTF-8. Base64 output
				// is plain ASCII, so both give the same bytes.
				outputStream.write(content.getBytes());
			} finally {
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 读取文件
	private static String readFile() {
		File f = createFile();
		if (f == null) {
			return "";
		}
		String data = "";
		try {
			// 获取到输入流
			InputStream inStream = new FileInputStream(f);
			// The buffer is sized from available() and filled by a single read call.
			byte[] buf = new byte[inStream.available()];
			inStream.read(buf);
			data = EncodingUtils.getString(buf, "utf-8");
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/** 
     * 读取一个object对象的字符串信息 
     */  
    public static String objectToString(Object object) {  
        try {  
            // The map goes through ObjectOutputStream, then GZIP, then the byte array. Closing out
            // finishes the gzip trailer before toByteArray; reading earlier would give a truncated
            // stream.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(  
                    64 * 1024);  
            GZIPOutputStream gzip = new GZIPOutputStream(bos);  
            ObjectOutputStream out = new ObjectOutputStream(gzip);  
            out.writeObject(object);  
            out.close();  
            byte[] buf = bos.toByteArray();  
            // Flag 0 is Base64.DEFAULT, which inserts line breaks; decoding with the same flag
            // ignores them.
            return new String(Base64.encode(buf,0), "UTF-8");  
        } catch (Exception e) {  
            // saveRecord does not catch this, so a serialization failure reaches whoever called
            // the public method.
            throw new RuntimeException(e);  
        }  
    }  
  
    private static Object stringToRecordMap(String objectString) {
        try {
            byte[] bytes = Base64.decode(objectString.getBytes(), 0);
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
            ObjectInputStream oin = new ObjectInputStream(gzip) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Only HashMap and String may appear in the stream. Any other class name
                    // throws InvalidClassException, which surfaces as a RuntimeException;
                    // readRecord then turns that into an empty map.
                    String name = desc.getName();
                    if (!HashMap.class.getName().equals(name)
                            && !String.class.getName().equals(name)) {
                        throw new java.io.InvalidClassException(name);
                    }
                    return super.resolveClass(desc);
                }
            };
            Object map = oin.readObject();
            oin.close();
            return map;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** 
     * 根据获得的object的字符串信息 反序列出object
     */  
    public static Object stringToObject(String objectString) {  
        try {  
            // Same decoding as stringToRecordMap but without the class filter; the object comes
            // back as whatever type was serialized, and any failure becomes a RuntimeException.
            byte[] bytes = Base64.decode(objectString.getBytes(),0);  
            ByteArrayInputStream in = new ByteArrayInputStream(  
                    bytes);  
            GZIPInputStream gzip = new GZIPInputStream(in);  
            ObjectInputStream oin = new ObjectInputStream(  
                    gzip);  
            Object map = oin.readObject();  
            oin.close();  
            return map ;  
        } catch (Exception e) {  
            throw new RuntimeException(e);  
        }  
    }  
	
}
