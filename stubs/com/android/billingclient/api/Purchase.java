/* Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the store cannot be had here. It answers unpaid: no purchase exists and a purchase flow ends cancelled, unless a test calls BillingClient.setTestPurchase(sku) first. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	public static class PurchasesResult {
		private final List<Purchase> list;

		PurchasesResult(List<Purchase> list) {
			this.list = list;
		}

		public List<Purchase> getPurchasesList() {
			return list;
		}
	}

	private final String sku;
	private final String orderId;
	private final String token;
	private final long time = System.currentTimeMillis();

	Purchase(String sku, String orderId, String token) {
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
	}

	public String getOriginalJson() {
		try {
			return new JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseTime", time)
					.put("purchaseState", 0).put("purchaseToken", token).toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	/** No store key signs here: the stand-in's signature is empty. */
	public String getSignature() {
		return "";
	}

	public String getPurchaseToken() {
		return token;
	}

	public boolean isAcknowledged() {
		return false;
	}

	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public String getOrderId() {
		return orderId;
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> l = new ArrayList<String>();
		l.add(sku);
		return l;
	}
}
