/*
 * Prints how splitCharacters splits a fixed mixed string, how many pieces it gives, and the
 * string's raw UTF-8 bytes for comparison.
 */
package game.extension;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class SplitDemo {

	public static void main(String[] args) throws UnsupportedEncodingException {
		
		String x = "\u6fb6\u0444\u996f\u9427\u7cf0 www.8591.com.tw demo";

		byte[] bs = x.getBytes("UTF-8");
		
		ArrayList<String> r = BlackWordFilter.splitCharacters(x);
		System.out.println(r);
		System.out.println(r.size());
		
		System.out.println(Arrays.toString(bs));

	}

}
