/*
 * Checked error that Base64.decode throws when its input is not valid Base64.
 */
package gp.sea.utils;

public class Base64DecoderException extends Exception {
	public Base64DecoderException(String msg) {
		super(msg);
	}
}
