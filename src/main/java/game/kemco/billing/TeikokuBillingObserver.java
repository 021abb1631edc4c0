package game.kemco.billing;

import android.content.Intent;
import android.util.Log;

import game.kemco.billing.common.http.itemcodeGet;
import game.kemco.billing.teikoku.BillingMain_kemco;

import java.util.Arrays;
import java.util.HashSet;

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
	public void initializeBilling() {
		// 決済インスタンスを生成
		createBillingMain();
		// 価格情報取得START
		getItemList_kemco();
	}
	
	private void createBillingMain() {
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
			public void biillingError(String err_code) {
				activity.handleBillingError(err_code);
				super.biillingError(err_code);
			}

			@Override
			public void notBilling() {
				activity.handleBillingError("NOTPAY");
				super.notBilling();
			}
		};
	}

	// 帝国支払い時
	protected void handleItemGet(int payPoint, String[] dlitem,
			String dlrespons, String[] flagitem) {
		String besStr = activity.getString(R.string.kb_purchase_thanks);
		String addpoint = activity.pointUnitFront + payPoint
				+ activity.pointUnit;
		if (payPoint > 0)
			besStr = besStr + addpoint + " "
					+ activity.getString(R.string.kb_add_point);
		activity.showToast(besStr);
		
		new HashSet<String>(Arrays.asList(dlitem));

		saveDlResponse(dlrespons);

		// 再度決済インスタンスを生成
		createBillingMain();

		// ポイントの加算
		KemcoBilling.appendPoint(payPoint, activity);

		KemcoBilling.appendMonthlyPoint(payPoint, activity);

		// アイテムリストの書き込み
		KemcoBilling.appendEntitledItem(dlitem, activity);
		// 結果確認処理を呼ぶ
		activity.onSuccess("");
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

	/**************************************************/
	/*** アイテムリスト表示に帝国の場合に行わなければいけない処理 ***/
	/**************************************************/
	// ここから価格情報取得処理
	private String[] getItemList_kemco() {
		// 商品コードで帝国に購入可能なアイテムかリクエストをかけて返事が来たら成功
		itemcodeGet get = new itemcodeGet(activity) {
			private final HashSet<KemcoSku> availItem = new HashSet<KemcoSku>();

			@Override
			public void itemPointList(int itemCnt, String[] codelist,
					int[] pay, int[] point) {
				for (KemcoSku sku : activity.skuList) {
					for (int i = 0; i < itemCnt; ++i)
						if (sku.itemCode.equals(codelist[i])) {
							sku.price = pay[i];
							sku.point = point[i];
							availItem.add(sku);
							break;
						}
				}
				for (KemcoSku sku : activity.skuList) {
					if (!availItem.contains(sku))
						sku.isAvailable = false;
				}
				activity.showBillingList();
			}

			@Override
			public void itemListError(String err_code) {
				activity.showErrorDialog(
						activity.getString(R.string.kbt_error_failed_itemdata),
						true, "");
			}

			@Override
			public void itemList(int itemCnt, String[] codelist, int[] pay,
					int[] point) {
				for (int i = 0; i < itemCnt; ++i) {
					for (KemcoSku sku : activity.skuList) {
						if (sku.itemCode.equals(codelist[i])) {
							sku.price = pay[i];
							sku.point = point[i];
							availItem.add(sku);
							break;
						}
					}
				}
			}
		};
		get.listGet_start();

		return null;

	}

}
