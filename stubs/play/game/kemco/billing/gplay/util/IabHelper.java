// Stand-in for the Play Store's in-app billing helper, which can't be had here: not the store.
// It answers unpaid. Setup succeeds; the inventory holds only what a test put in owned; a purchase
// flow ends cancelled by the user unless a test put a purchase of that SKU in forSale, which then
// becomes owned; consuming removes a purchase from owned. Listeners are called at once.
package game.kemco.billing.gplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** What the store holds as owned, by SKU. Only a test's own call adds to it. */
	public static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	/** The purchase a flow for its SKU ends with. Only a test's own call adds to it. */
	public static final Map<String, Purchase> forSale = new LinkedHashMap<String, Purchase>();

	private static final IabResult OK = new IabResult(BILLING_RESPONSE_RESULT_OK, "OK");

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(OK);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(OK, new Inventory(owned));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		Purchase purchase = forSale.remove(sku);
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
					"USER_CANCELED"), null);
		} else {
			owned.put(sku, purchase);
			listener.onIabPurchaseFinished(OK, purchase);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases)
			results.add(consume(purchase));
		listener.onConsumeMultiFinished(purchases, results);
	}

	private IabResult consume(Purchase purchase) {
		if (owned.remove(purchase.getSku()) == null)
			return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "ITEM_NOT_OWNED");
		return OK;
	}

	// flows are answered at once, so no store activity hands a result back
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}
}
