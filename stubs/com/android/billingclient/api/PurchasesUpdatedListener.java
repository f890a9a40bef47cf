/* Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the store cannot be had here. It answers unpaid: no purchase exists and a purchase flow ends cancelled, unless a test calls BillingClient.setTestPurchase(sku) first. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
