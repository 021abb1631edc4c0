// Stand-in for the Play Store billing helper (see IabHelper): one purchase, its JSON as the store
// signed it and the Base64 signature.
package game.kemco.billing.gplay.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final long purchaseTime;

	public Purchase(String originalJson, String signature) throws JSONException {
		JSONObject json = new JSONObject(originalJson);
		this.originalJson = originalJson;
		this.signature = signature;
		this.sku = json.getString("productId");
		this.purchaseTime = json.optLong("purchaseTime");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	@Override
	public String toString() {
		return originalJson;
	}
}
