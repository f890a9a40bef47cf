/* Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the store cannot be had here. It answers unpaid: no purchase exists and a purchase flow ends cancelled, unless a test calls BillingClient.setTestPurchase(sku) first. */
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku;
	private final String type;

	SkuDetails(String sku, String type) {
		this.sku = sku;
		this.type = type;
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}
}
