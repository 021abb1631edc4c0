/*
 * The shop activity: onCreate applies the requested orientation, builds skuList from
 * KEMCO_ITEM_LIST, picks the observer from KEMCO_MARKET and starts it, and onResume and
 * onActivityResult are passed on to that observer. The observer drives the dialogs:
 * showBillingList for the item list, showErrorDialog, which either returns to the list or closes
 * the shop, and onSuccess, which sets RESULT_OK and shows the list again.
 */
package game.kemco.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop. The game starts it with the extras KEMCO_ITEM_LIST (the item codes it sells) and
 * KEMCO_MARKET (TEIKOKU for the web payment, GPLAY for Google Play).
 */
public class KemcoBillingBaseActivity extends Activity {

	public List<KemcoSku> skuList = new ArrayList<KemcoSku>();
	/**
	 * Put before the point count in rows and toasts; it stays empty here.
	 */
	public String pointUnitFront = "";
	public String pointUnit = "";

	private BillingObserverBase observer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (KemcoBilling.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(KemcoBilling.getOrientation());
		}
		pointUnit = getString(R.string.kb_point_unit);
		// KEMCO_ITEM_LIST must be present, since the loop reads the array directly.
		for (String itemCode : getIntent().getStringArrayExtra("KEMCO_ITEM_LIST"))
			skuList.add(new KemcoSku(itemCode));
		// Any other value, including a missing extra, selects the TEIKOKU observer.
		if ("GPLAY".equals(getIntent().getStringExtra("KEMCO_MARKET")))
			observer = new GplayBillingObserver(this);
		else
			observer = new TeikokuBillingObserver(this);
		// observer has to be set here, since onResume and onActivityResult call it without a
		// check.
		observer.initializeBilling();
	}

	@Override
	protected void onResume() {
		super.onResume();
		observer.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		observer.onActivityResult(requestCode, resultCode, data);
	}

	// 購入できるアイテムの一覧 (行で購入、ボタンで復元)
	public void showBillingList() {
		// codes and rows are filled together only for available skus, so the tapped index "which"
		// picks the matching code; a row reads like "coin100: 120 yen, 100 points".
		final List<String> codes = new ArrayList<String>();
		List<String> rows = new ArrayList<String>();
		for (KemcoSku sku : skuList) {
			if (sku.isAvailable) {
				codes.add(sku.itemCode);
				rows.add(getString(R.string.kb_item_row, sku.itemCode, sku.price,
						pointUnitFront + sku.point + pointUnit));
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.kb_shop_title)
				.setItems(rows.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						observer.startBilling(codes.get(which));
					}
				}).setNeutralButton(R.string.kb_restore, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						observer.startRestore();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Backing out of the list closes the shop.
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).show();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	// OKで一覧に戻る (closeShopなら課金画面を閉じる)
	public void showErrorDialog(String message, final boolean closeShop, String code) {
		// A code is shown in brackets, e.g. "... (NOTPAY)"; an empty code adds nothing.
		if (!code.equals(""))
			message = message + " (" + code + ")";
		// Not cancelable, so the dialog can only end through OK, which then either closes the shop
		// or returns to the list.
		new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.kb_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (closeShop)
							finish();
						else
							showBillingList();
					}
				}).show();
	}

	public void handleBillingError(String code) {
		// Billing errors keep the shop open and return to the list after OK.
		showErrorDialog(getString(R.string.kb_error_billing), false, code);
	}

	public void onSuccess(String result) {
		// RESULT_OK tells the game that something was granted; the list comes back so more
		// purchases can follow.
		setResult(RESULT_OK);
		showBillingList();
	}
}
