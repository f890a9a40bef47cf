/* Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the store cannot be had here. It answers unpaid: no purchase exists and a purchase flow ends cancelled, unless a test calls BillingClient.setTestPurchase(sku) first. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int ITEM_NOT_OWNED = 8;
	}

	/** Skus whose next purchase flow the (test) user pays. */
	static final Set<String> paying = new HashSet<String>();
	/** Purchases made and not yet consumed. */
	static final List<Purchase> owned = new CopyOnWriteArrayList<Purchase>();
	static int orderSeq = 1;

	/** A test's own call: the next purchase flow of this sku is paid. */
	public static synchronized void setTestPurchase(String sku) {
		paying.add(sku);
	}

	private final PurchasesUpdatedListener listener;
	private boolean ready;
	private final Handler main = new Handler(Looper.getMainLooper());

	BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/**
	 * Always reports OK on the main looper, unlike Play Billing, which binds to the Play Store
	 * service and can fail.
	 */
	public void startConnection(final BillingClientStateListener l) {
		main.post(new Runnable() {
			public void run() {
				ready = true;
				l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	/**
	 * Gives a SkuDetails for every sku asked, whereas Play Billing returns only products set up
	 * for the app.
	 */
	public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener l) {
		main.post(new Runnable() {
			public void run() {
				List<SkuDetails> list = new ArrayList<SkuDetails>();
				for (String sku : params.getSkusList()) {
					list.add(new SkuDetails(sku, params.getType()));
				}
				l.onSkuDetailsResponse(result(), list);
			}
		});
	}

	public Purchase.PurchasesResult queryPurchases(String type) {
		return new Purchase.PurchasesResult(new ArrayList<Purchase>(owned));
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
		main.post(new Runnable() {
			public void run() {
				for (Purchase p : owned) {
					if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
						owned.remove(p);
						l.onConsumeResponse(result(), params.getPurchaseToken());
						return;
					}
				}
				l.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"),
						params.getPurchaseToken());
			}
		});
	}

	/**
	 * Shows no purchase screen, unlike Play Billing: the flow answers on the main looper, paid
	 * only for a sku given to setTestPurchase.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!ready) {
			return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
		}
		final String sku = params.getSkuDetails().getSku();
		main.post(new Runnable() {
			public void run() {
				boolean paid;
				synchronized (BillingClient.class) {
					paid = paying.remove(sku);
				}
				if (!paid) {
					listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
					return;
				}
				Purchase p = new Purchase(sku, "GPA.stand-in." + (orderSeq++), "token-" + System.nanoTime());
				owned.add(p);
				List<Purchase> list = new ArrayList<Purchase>();
				list.add(p);
				listener.onPurchasesUpdated(result(), list);
			}
		});
		return result();
	}

	private BillingResult result() {
		return ready ? new BillingResult(BillingResponseCode.OK, "")
				: new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
	}
}
