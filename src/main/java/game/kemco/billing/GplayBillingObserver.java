/*
 * Google Play observer: each BillingV3Main is created with the stored unlocked items, and its
 * grant and error callbacks are routed to handleItemGet and the shop's error dialog before the
 * library's own handling runs. The purchase session's result comes back through onActivityResult
 * as the RESPONS extra.
 */
package game.kemco.billing;

import android.content.Intent;

import game.kemco.billing.gplay.BillingV3Main;

/**
 * Google Play: BillingV3Main runs kemcoBillingV3Act, whose RESPONS code comes back here.
 */
public class GplayBillingObserver extends BillingObserverBase {

	// Google Play支払いオブジェのハンドル
	private BillingV3Main billingV3Main;

	public GplayBillingObserver(KemcoBillingBaseActivity activity) {
		super(activity);
	}

	@Override
	protected void createBillingMain() {
		// handleItemGet replaces billingV3Main while this callback runs, so the super call below
		// still acts on the old instance.
		billingV3Main = new BillingV3Main(activity, getDlResponse()) {
			@Override
			public void item_Get(int payPoint, String[] dlitem,
					String dlrespons, String[] flagitem) {
				handleItemGet(payPoint, dlitem, dlrespons, flagitem);
				super.item_Get(payPoint, dlitem, dlrespons, flagitem);
			}

			@Override
			public void billingError(String err_code) {
				activity.handleBillingError(err_code);
				super.billingError(err_code);
			}

			@Override
			public void notBilling() {
				// A session that finds nothing paid shows up as code NOTPAY, e.g. a second restore
				// in GplayTest.
				activity.handleBillingError("NOTPAY");
				super.notBilling();
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only "RESULT" completes the payment; a missing intent gives the code "", which goes to
		// payInfo_error like any other code.
		String code = data == null ? "" : data.getStringExtra("RESPONS");
		if ("RESULT".equals(code)) {
			billingV3Main.pay_result();
		} else {
			billingV3Main.payInfo_error(code);
		}
	}

	@Override
	public void onResume() {
	}

	@Override
	public void startBilling(String itemCode) {
		billingV3Main.start_Billing(itemCode);
	}

	@Override
	public void startRestore() {
		// A restore is a billing start with an empty item code.
		billingV3Main.start_Billing("");
	}
}
