/*
 * Numeric pay-type codes, one for each payment method named below.
 */
package com.zenravio.sdk.moudles;

public class PayConstants {
	public static final int PAY_TYPE_ALIPAY = 1;
	public static final int PAY_TYPE_WEIXIN = 2;
	public static final int PAY_TYPE_CARDPAY = 3;
}
