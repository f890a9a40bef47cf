/* Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the store cannot be had here. It answers unpaid: no purchase exists and a purchase flow ends cancelled, unless a test calls BillingClient.setTestPurchase(sku) first. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
	private List<String> skus = new ArrayList<String>();
	private String type;

	public static Builder newBuilder() {
		return new Builder();
	}

	public List<String> getSkusList() {
		return skus;
	}

	public String getType() {
		return type;
	}

	public static class Builder {
		private final SkuDetailsParams p = new SkuDetailsParams();

		public Builder setSkusList(List<String> skus) {
			p.skus = new ArrayList<String>(skus);
			return this;
		}

		public Builder setType(String type) {
			p.type = type;
			return this;
		}

		public SkuDetailsParams build() {
			return p;
		}
	}
}
