/*
 * Sends HTTP POST or GET requests with form-encoded parameters and returns the whole response body
 * as one string. Both request methods build their parameter text through getParamsString and read
 * the response line by line. If any step throws, the exception is printed and the method returns
 * null, so a null result is the only failure signal callers get.
 */
package panda0.natalia.crasher.android.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetTool {
	static String TAG = "SdkInvoker";
	/**
	 * The UTF-8 encoded parameters go out as the request body, and only after that is the response
	 * read; in HttpURLConnection, opening the input stream is what completes the exchange, so this
	 * order must be kept.
	 */
	public static String sendPostRequest(String path,Map<String,String> params){
		URL url;
		HttpURLConnection conn = null;
		InputStreamReader reader = null;
		String result = null;
		try {
			url = new URL(path);
			//事前準備
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			conn.setRequestProperty("Charset","utf-8");
			//パラメータをセット
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(getParamsString(params).getBytes("UTF-8"));
			out.flush();
			out.close();
	
			//メインリクエスト
			reader = new InputStreamReader(conn.getInputStream());
			BufferedReader breader=new BufferedReader(reader);
			String lines;
			StringBuffer sb=new StringBuffer();
			// readLine strips line terminators and nothing is put back, so a body of "a\nb" comes
			// back as "ab".
			while((lines = breader.readLine()) != null)
			{
				sb.append(lines);
			}
			result = sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();			
		}finally{
			// Runs on success and on failure alike, so the connection is released even when the
			// result stays null.
			if(conn != null)
				conn.disconnect();
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public static String sendGetRequest(String path,Map<String,String> params,String type){
		HttpURLConnection conn = null;
		InputStreamReader reader = null;
		String result = null;
		try {
			// Parameters are appended after "?", so an empty map still yields a URL ending in "?".
			URL url = new URL(path +"?"+ getParamsString(params));
			conn = (HttpURLConnection) url.openConnection();
			reader = new InputStreamReader(conn.getInputStream());
			BufferedReader breader=new BufferedReader(reader);
			String      lines  =  null;
			StringBuffer  sb  =  new  StringBuffer();
			while  ((lines  =  breader.readLine())  !=  null)
			{
			   sb.append(lines);
			}
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(conn != null)
				conn.disconnect();
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Joins entries as key=value pairs with "&" between them; for example a->"x y" and b->"1" give
	 * "a=x+y&b=1", in the map's iteration order. The counter makes sure no "&" follows the last
	 * pair. String.valueOf turns a null key or value into "null". A null map throws
	 * NullPointerException, which both request methods catch.
	 */
	private static String getParamsString(Map<String,String> params){
		int i = 0;
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String,String> entry : params.entrySet()){
			i++;
			try {
				sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			if(i < params.size())
				sb.append("&");
		}
		Log.i(TAG,sb.toString());
		return sb.toString();
	}
}
