/* Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the store cannot be had here. It answers unpaid: no purchase exists and a purchase flow ends cancelled, unless a test calls BillingClient.setTestPurchase(sku) first. */
package com.android.billingclient.api;

public class BillingFlowParams {
	private SkuDetails details;

	public static Builder newBuilder() {
		return new Builder();
	}

	public SkuDetails getSkuDetails() {
		return details;
	}

	public static class Builder {
		private final BillingFlowParams p = new BillingFlowParams();

		public Builder setSkuDetails(SkuDetails details) {
			p.details = details;
			return this;
		}

		public BillingFlowParams build() {
			return p;
		}
	}
}
