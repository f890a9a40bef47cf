/*
 * Keeps a small map of string keys to string values, persisted in one file at
 * recordBaseDir/filePath/fileName. The first access loads the file into the static fileRecrd
 * cache, and loadRecord clears that cache so the next access reads from the newly named location.
 * Each change edits the cached map and then rewrites the whole file. objectToString serializes the
 * map, gzip-compresses it and Base64-encodes it for writing, and stringToObject reverses this on
 * load.
 */
package gp.sea.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LogFileRecord {
	static final String TAG = "SdkInvoker";
	
	public static String recordBaseDir = "";
	/**
	 * Cached map shared by every method; null means not yet loaded, and readRecord fills it on
	 * demand.
	 */
	static Map<String, String> fileRecrd;
	public static String fileName = "log";
	public static String filePath = "Log";
	
	/**
	 * Stores the names and drops the cached map, so the next call reads the file at the new
	 * location.
	 */
	public static void loadRecord(String path, String name)
	{
		filePath = path;
		fileName = name;
		fileRecrd = null;
	}

	public static void saveFileRecord(String key,String value)
	{
		// The map returned is the cache itself, so the put is visible to later reads even if the
		// file write that follows fails.
		Map<String, String> fileRecrd = readRecord();
		fileRecrd.put(key, value);
		saveRecord(fileRecrd);
	}

	//以数组形式返回：先是条目数，然后依次为键、值
	public static Object[] readFileRecord()
	{
		Map<String, String> fileRecrd = readRecord();
		int number = fileRecrd.size();
		List<Object> array = new ArrayList<Object>();
		// The count goes in as a String. A map with two entries yields {"2", key1, value1, key2,
		// value2}, with pairs in the map's iteration order, and an empty map yields just {"0"}.
		array.add(number + "");
		if(number == 0)
		{
			return array.toArray();
		}
		for(Map.Entry<String, String> entry:fileRecrd.entrySet()){   
			String key = entry.getKey();
			String value = entry.getValue();
			array.add(key);
			array.add(value);
		}
		return array.toArray();
	}

	//可以直接使用该map，但不建议用户修改该数据
	public static Map<String, String> readAllFileRecordMap()
	{
		// Returns the cached instance, so edits made through it change later reads but reach the
		// file only when another method here saves.
		Map<String, String> fileRecrd = readRecord();
		return fileRecrd;
	}

	public static String readFileRecord(String key)
	{
		Map<String, String> fileRecrd = readRecord();
		// A missing key gives null, as does a key stored with a null value.
		if(fileRecrd.containsKey(key))
		{
			return fileRecrd.get(key);
		}
		return null;
	}

	public static void clearFileRecord()
	{
		Map<String, String> fileRecrd = readRecord();
		fileRecrd.clear();
		saveRecord(fileRecrd);
	}

	public static void deleteFileRecord(String key)
	{
		Map<String, String> fileRecrd = readRecord();
		// The file is rewritten only when the key was present.
		if(fileRecrd.containsKey(key))
		{
			fileRecrd.remove(key);
			saveRecord(fileRecrd);
		}
	}

	private static void saveRecord(Map<String, String> fileRecrd)
	{
		if(fileRecrd == null)
		{
			return ;
		}
		// Installing the map as the cache before writing keeps later reads consistent with what
		// was just saved.
		LogFileRecord.fileRecrd = fileRecrd;
		wirteFile(objectToString(fileRecrd));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> readRecord()
	{
		if(fileRecrd != null)
		{
			return fileRecrd;
		}
		String fileRecrdString = readFile();
		// An empty file starts a new empty map. This covers a file just created by createFile and
		// one that readFile could not read.
		if("".equals(fileRecrdString))
		{
			fileRecrd = new HashMap<String, String>();
		}
		else
		{
			try
			{
				fileRecrd = (Map<String, String>) stringToObject(fileRecrdString);
			}
			catch (Exception e)
			{
				// Content that cannot be decoded is replaced by an empty map, and the next save
				// overwrites the old file with it.
				e.printStackTrace();
				fileRecrd = new HashMap<String, String>();
			}
		}
		return fileRecrd;
	}

	//创建一个文件
	private static File createFile()
	{
		// Directories and the file are created on demand, so readFile on a fresh location reads an
		// empty file. Null comes back only when createNewFile throws.
		File p = new File(recordBaseDir);
		String f = p.getPath() + "/" + filePath;
		File file = new File(f);
		if (!file.exists())
		{
			file.mkdirs();
		}
		f = p.getPath() + "/" + filePath + "/" + fileName;
		file = new File(f);
		if (!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return file;
	}

	//将文件写入
	private static void wirteFile(String record)
	{
		try
		{
			File file = createFile();
			if (file == null) {
				return;
			}
			// Opening without append truncates the file, so each write replaces the whole record.
			FileOutputStream fao = new FileOutputStream(file); 
			try
			{
				// getBytes uses the default charset while readFile decodes as UTF-8; the Base64
				// text is ASCII, so both agree.
				fao.write(record.getBytes());
			}
			finally
			{
				fao.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//读取文件
	private static String readFile()
	{
		File file = createFile();
		if(file == null)
		{
			return "";
		}
		String fileRecrd = "";
		try
		{
			InputStream instream = new FileInputStream(file); 
			// The buffer is sized from available() and filled by a single read.
			byte[] buffer=new byte[instream.available()];                   
			instream.read(buffer);                      
			fileRecrd = new String(buffer, "utf-8");       
			instream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return fileRecrd;
	}



	/** 
	 * 序列化对象 
	 * @param obj Object
	 * @return String
	 */  
	public static String objectToString(Object obj) 
	{  
		try
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024*64);  
			GZIPOutputStream zipOutputStream = new GZIPOutputStream(byteArrayOutputStream);  
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(zipOutputStream);  
			objectOutputStream.writeObject(obj);  
			// Closing the object stream also finishes the gzip stream and writes its trailer, so
			// the bytes are taken only after close.
			objectOutputStream.close();  
			byte[] bits = byteArrayOutputStream.toByteArray();  
			// Base64.DEFAULT adds line breaks to long output, which the DEFAULT decoder in
			// stringToObject accepts.
			return new String(android.util.Base64.encode(bits, android.util.Base64.DEFAULT), "UTF-8"); //Base64 encoding  
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);  
		}
	}  

	/** 
	 * 反序列化对象 
	 * @param objStr 反序列化的字符串 
	 * @return Object
	 */  
	public static Object stringToObject(String objStr) 
	{  
		try
		{
			byte[] bits = android.util.Base64.decode(objStr.getBytes(), android.util.Base64.DEFAULT); //Base64 decoding  
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bits);  
			GZIPInputStream zipInputStream = new GZIPInputStream(byteArrayInputStream);  
			ObjectInputStream objectInputStream = new ObjectInputStream(zipInputStream);  
			Object object = objectInputStream.readObject();
			objectInputStream.close();
			return object;
		}
		catch (Exception e)
		{
			// Any Base64, gzip or deserialization error surfaces as a RuntimeException, which
			// readRecord catches.
			throw new RuntimeException(e);  
		}
	} 
}
