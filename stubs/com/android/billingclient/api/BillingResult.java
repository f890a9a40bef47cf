/* Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the store cannot be had here. It answers unpaid: no purchase exists and a purchase flow ends cancelled, unless a test calls BillingClient.setTestPurchase(sku) first. */
package com.android.billingclient.api;

public class BillingResult {
	private final int code;
	private final String message;

	BillingResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getResponseCode() {
		return code;
	}

	public String getDebugMessage() {
		return message;
	}
}
