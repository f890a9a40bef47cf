/* Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the store cannot be had here. It answers unpaid: no purchase exists and a purchase flow ends cancelled, unless a test calls BillingClient.setTestPurchase(sku) first. */
package com.android.billingclient.api;

public class ConsumeParams {
	private String token;

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getPurchaseToken() {
		return token;
	}

	public static class Builder {
		private final ConsumeParams p = new ConsumeParams();

		public Builder setPurchaseToken(String token) {
			p.token = token;
			return this;
		}

		public ConsumeParams build() {
			return p;
		}
	}
}
