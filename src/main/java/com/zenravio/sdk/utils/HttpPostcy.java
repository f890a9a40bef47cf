/*
 * Builds a signed form-encoded payment-order request and posts it to a list of endpoints,
 * returning the first response body received. http_payOfficial unpacks a positional parameter
 * array and hashes the field values, a millisecond timestamp and a fixed key with MD5 into a
 * token. It then hands the body to tryHttpRequestList, which tries each URL in order through
 * pt_httpClient. Network and URL errors are printed and turned into null, so a null result means
 * every endpoint failed.
 */
package com.zenravio.sdk.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpPostcy {

	/**
	 * Tried in array order; the second endpoint is used only when the first yields null.
	 */
	public static String[] reqPayOrder  = {"http://203.0.113.10:80/api/v1/getorder","http://orders.example:8001/api/v1/getorder"};

	/**
	 * Requests a payment order.
	 * token = md5(concatenated fields + timestamp + app key)
	 */
	public static String http_payOfficial(String title, String productid,String[]tinyParams)
	{
		// tinyParams must hold at least 13 values in this fixed order; a shorter array throws
		// ArrayIndexOutOfBoundsException here.
		String appid = tinyParams[0];
		String version = tinyParams[1];
		String model = tinyParams[2];
		String serverid = tinyParams[3];
		String username = tinyParams[4];
		String roleid = tinyParams[5];
		String agent = tinyParams[6];
		String channel = tinyParams[7];
		String os = tinyParams[8];
		String deviceid = tinyParams[9];
		String type = tinyParams[10];
		String money = tinyParams[11];
		String paytoken = tinyParams[12];


		// The same timestamp goes into the hash and into the timestamp field, letting the receiver
		// recompute the token.
		long lTime = System.currentTimeMillis();
		// Fields are concatenated with no separators, in the same order as the form fields built
		// below.
		String token = appid+version+model+serverid+username+roleid+title+productid+agent+channel+os+deviceid+type+money+paytoken;
		for(int i=0;i<tinyParams.length;i+=2)
			token = token+tinyParams[i+1];
		token=token+lTime+ "APP_KEY_PLACEHOLDER";
		token = md5(token);


		String param  = "appid="+appid+"&version="+version+"&model="+model+"&serverid="+serverid+"&username="+username+"&roleid="+roleid+"&title="+title+"&productid="+productid+"&agent="+agent+"&channel="+channel;
		param += "&os="+os+"&deviceid="+deviceid+"&type="+type+"&money="+money+"&paytoken="+paytoken;
		for(int i=0;i<tinyParams.length;i+=2)
			param = param+"&"+tinyParams[i]+"="+tinyParams[i+1];
		param+="&token="+token+"&timestamp="+lTime;

		// Passes an empty string as the token argument of tryHttpRequestList.
		return tryHttpRequestList(reqPayOrder,"", param, "POST");
	}




	/**
	 * Returns the first non-null body from urlList in order, or null for a null or empty list or
	 * when every URL fails. Each URL is wrapped in a one-element array because pt_httpClient reads
	 * only index 0.
	 */
	public static String tryHttpRequestList(String[] urlList, String token, String postBody, String postType)
	{
		long startTime = System.currentTimeMillis();

		String responseBody = null;

		if(urlList == null)
		{
			return null;
		}

		int urls_len	  = urlList.length;


		String pt_httpRequest	= null;
		String callInHttpcy = null;

		for(int index = 0; index < urls_len; index++)
		{
			callInHttpcy = HttpPostcy.pt_httpClient(new String[]{urlList[index]}, postBody, postType);
			if (callInHttpcy != null)
			{
				pt_httpRequest = callInHttpcy;
				break;
			}
		}

		if(pt_httpRequest != null)
		{
			// Logged only when LogUtil's level is debug.
			LogUtil.debug("aaa","http="+pt_httpRequest);

		}
		else
		{
			long currentTime = System.currentTimeMillis();
			long totalTime = currentTime - startTime;
		}

		return pt_httpRequest;
	}

	public static String md5(String string) {
		// Null or empty input returns "" rather than the digest of an empty string.
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			byte[] bytes = md5.digest(string.getBytes());
			String result = "";
			for (byte b : bytes) {
				String temp = Integer.toHexString(b & 0xff);
				// Pads single-digit bytes, e.g. 0x0a becomes "0a", so the result is always 32
				// lowercase hex chars.
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				result += temp;
			}
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}


	public static String pt_httpClient(String[] baseUrlList, String param, String postType)
	{
		HttpURLConnection urlConnection = null;
		BufferedReader buff = null;
		try {
			// Opens only the first URL and sends param as a UTF-8 body; error statuses make
			// getInputStream throw IOException, giving null.
			urlConnection = (HttpURLConnection) new URL(baseUrlList[0]).openConnection();

			urlConnection.setRequestMethod(postType);

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			OutputStream out = urlConnection.getOutputStream();
			out.write(param.getBytes("UTF-8"));
			out.close();
			InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
			buff = new BufferedReader(in);
			StringBuffer strBuff = new StringBuffer();
			String line;
			while((line = buff.readLine()) != null){
				// Lines are joined without their line breaks.
				strBuff.append(line);
			}
			return strBuff.toString();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the reader is closed and the connection
			// dropped before any return completes.
			if (buff != null) {
				try {
					buff.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return null;
	}



}
