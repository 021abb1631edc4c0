/*
 * Wraps a BillingMain_kemco instance behind the BillingObserverBase interface. createBillingMain
 * builds the instance from the activity's download response and purchase ID. It overrides the
 * three result callbacks so that each one first reports to this observer or to the activity and
 * then runs the inherited handling. createBillingMain must run before onResume, startBilling or
 * startRestore, because those methods use the instance without a null check.
 */
package game.kemco.billing;

import android.content.Intent;
import android.util.Log;

import game.kemco.billing.teikoku.BillingMain_kemco;

public class TeikokuBillingObserver extends BillingObserverBase {

	// 帝国支払いオブジェのハンドル
	private BillingMain_kemco billingMainKemco;
	
	/**
	 * コンストラクタ
	 */
	public TeikokuBillingObserver(KemcoBillingBaseActivity activity) {
		super(activity);
	}

	@Override
	protected void createBillingMain() {
		Log.d(TAG, "PurchaseID=" + getPurchaseID(activity));
		// 帝国処理系
		billingMainKemco = new BillingMain_kemco(activity, getDlResponse(),
				getPurchaseID(activity)) {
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
				// A purchase that ends without payment is reported through the error path with the
				// code NOTPAY.
				activity.handleBillingError("NOTPAY");
				super.notBilling();
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onResume() {
		if (!billingMainKemco.http_flag) {
			billingMainKemco.payInfo();
		}
	}

	/**
	 * 購入を開始する
	 * 
	 * @param itemCode
	 *            購入を試みるアイテムのコード
	 */
	@Override
	public void startBilling(String itemCode) {
		billingMainKemco.start_Billing(itemCode);
	}
	

	@Override
	public void startRestore() {
		billingMainKemco.start_Billing("");
	}

}
