/*
 * Shared work of the two market observers: initializeBilling creates the market's billing instance
 * and then asks the item-list server which of the game's item codes are for sale, filling price
 * and points into activity.skuList before the list is shown. When a market reports a payment,
 * handleItemGet shows the thanks toast, stores the unlocked-items answer, recreates the billing
 * instance so it starts from that answer, and adds points, monthly points and entitled items
 * through KemcoBilling. The purchase ID is made once per install and kept in savePreData.
 */
package game.kemco.billing;

import android.app.Activity;
import android.content.Intent;

import game.kemco.billing.common.http.itemcodeGet;
import game.kemco.billing.gplay.inapp.savePreData;

import java.util.HashSet;
import java.util.UUID;

/**
 * What both markets' observers share: the item list, the grant, the unlocked-items answer and the
 * purchase ID of this install.
 */
public abstract class BillingObserverBase {

	protected static final String TAG = "KemcoBilling";

	protected final KemcoBillingBaseActivity activity;

	public BillingObserverBase(KemcoBillingBaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * The billing instance is created before the list request, so it exists by the time the list
	 * can be shown and a row tapped.
	 */
	public void initializeBilling() {
		// 決済インスタンスを生成
		createBillingMain();
		// 価格情報取得START
		getItemList_kemco();
	}

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onResume();

	public abstract void startBilling(String itemCode);

	public abstract void startRestore();

	// 決済インスタンスを生成
	protected abstract void createBillingMain();

	// 解除済みアイテムの応答 (次の決済インスタンスに渡す)
	protected String getDlResponse() {
		// Each new billing instance is built with what saveDlResponse last stored, so earlier
		// unlocks carry over into the next session.
		return new savePreData(activity, activity.getPackageName()).getUnlockedItems();
	}

	protected void saveDlResponse(String dlResponse) {
		new savePreData(activity, activity.getPackageName()).savUnlockedItems(dlResponse);
	}

	// この端末の購入ID (初回に作って保存する)
	public static String getPurchaseID(Activity activity) {
		savePreData dat = new savePreData(activity, activity.getPackageName());
		// An empty stored value means no ID yet, so a random UUID is saved once; the ID is then
		// read back from storage, so every later call returns the same value.
		if (dat.resUuid().equals(""))
			dat.savUuid(UUID.randomUUID().toString());
		return dat.resUuid();
	}

	// 支払い時 (帝国・Google Play共通)
	protected void handleItemGet(int payPoint, String[] dlitem,
			String dlrespons, String[] flagitem) {
		// With payPoint 100 the toast reads "Thank you for your purchase. 100 points added"; with
		// 0 the point part is left out and only "Thank you for your purchase. " is shown.
		String message = activity.getString(R.string.kb_purchase_thanks);
		String addpoint = activity.pointUnitFront + payPoint
				+ activity.pointUnit;
		if (payPoint > 0)
			message = message + addpoint + " "
					+ activity.getString(R.string.kb_add_point);
		activity.showToast(message);

		// This must come before createBillingMain, because the new instance reads the stored
		// answer through getDlResponse.
		saveDlResponse(dlrespons);

		// 再度決済インスタンスを生成
		createBillingMain();

		// ポイントの加算
		KemcoBilling.appendPoint(payPoint, activity);

		// The same amount goes into this month's total, which KemcoBilling resets when the month
		// changes.
		KemcoBilling.appendMonthlyPoint(payPoint, activity);

		// アイテムリストの書き込み
		KemcoBilling.appendEntitledItem(dlitem, activity);
		// 結果確認処理を呼ぶ
		activity.onSuccess("");
	}

	/**************************************************/
	/*** アイテムリスト表示に行わなければいけない処理 (帝国・Google Play共通) ***/
	/**************************************************/
	// ここから価格情報取得処理
	protected String[] getItemList_kemco() {
		// 商品コードで帝国に購入可能なアイテムかリクエストをかけて返事が来たら成功
		itemcodeGet get = new itemcodeGet(activity) {
			// Collects the skus matched by a code in the server's answer; the callbacks of this
			// one request share it.
			private final HashSet<KemcoSku> availItem = new HashSet<KemcoSku>();

			@Override
			public void itemPointList(int itemCnt, String[] codelist,
					int[] pay, int[] point) {
				// Each sku takes price and points from the first matching code; itemCnt bounds the
				// reads of all three arrays.
				for (KemcoSku sku : activity.skuList) {
					for (int i = 0; i < itemCnt; ++i)
						if (sku.itemCode.equals(codelist[i])) {
							sku.price = pay[i];
							sku.point = point[i];
							availItem.add(sku);
							break;
						}
				}
				// Any sku left unmatched is hidden, e.g. "gone" when the server answers only
				// coin100 and stage2; nothing here sets isAvailable back to true.
				for (KemcoSku sku : activity.skuList) {
					if (!availItem.contains(sku))
						sku.isAvailable = false;
				}
				activity.showBillingList();
			}

			@Override
			public void itemListError(String err_code) {
				// closeShop is true, so OK on this dialog finishes the shop; ShopTest expects it
				// for the answers ERR and empty and for no network.
				activity.showErrorDialog(
						activity.getString(R.string.kbt_error_failed_itemdata),
						true, "");
			}

			// Fills price, points and availItem the same way as itemPointList, but neither hides
			// unmatched skus nor shows the list.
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
		// The answer arrives later through one of the callbacks above.
		get.listGet_start();

		return null;

	}

}
