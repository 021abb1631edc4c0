/*
 * Robolectric tests of the TEIKOKU web-payment path: tapping an item opens the payment page with
 * this install's purchase ID and item code, and coming back to the shop makes it ask the pay-info
 * server what was paid. server.pay records a payment for an ID, and server.payError makes that
 * server answer with an error code.
 */
package game.kemco.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import game.kemco.billing.gplay.inapp.savePreData;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeikokuTest {

	private BillingServerStub server;
	private ShopHost host;
	private String purchaseID;

	@Before
	public void openShop() throws Exception {
		server = new BillingServerStub("coin100=120=100,stage2=240=0");
		host = new ShopHost("TEIKOKU", "coin100", "stage2");
		// getPurchaseID stores its ID once, so this is the ID the shop itself sends.
		purchaseID = BillingObserverBase.getPurchaseID(host.shop);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void unpaidPurchaseOpensThePaymentPageThenShowsNotpay() {
		host.tap("coin100");

		Uri page = host.paymentPage().getData();
		assertEquals(purchaseID, page.getQueryParameter("id"));
		assertEquals("coin100", page.getQueryParameter("item"));
		// Coming back without a payment is expected to show NOTPAY.
		host.backFromPaymentPage();
		assertEquals(host.shop.getString(R.string.kb_error_billing) + " (NOTPAY)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void paymentIsGrantedBackInTheShop() {
		SharedPreferences pref = host.shop.getSharedPreferences(KemcoBilling.PREF, 0);
		// Starts from 50 points and 999 for the old month 200001, so the grant of 100 gives POINT
		// 150 and resets MONTHLY_POINT to 100.
		pref.edit().putInt(KemcoBilling.POINT, 50).putString(KemcoBilling.MONTH, "200001")
				.putInt(KemcoBilling.MONTHLY_POINT, 999).commit();
		host.tap("coin100");
		// Takes the started page off the queue before the payment is recorded.
		host.paymentPage();
		// Records 100 points and the stage2 unlock for this purchase ID.
		server.pay(purchaseID, 100, "stage2");
		host.backFromPaymentPage();

		assertEquals("Thank you for your purchase. 100 points added", ShadowToast.getTextOfLatestToast());
		assertEquals(150, pref.getInt(KemcoBilling.POINT, 0));
		assertEquals(100, pref.getInt(KemcoBilling.MONTHLY_POINT, 0));
		assertEquals(Collections.singleton("stage2"), pref.getStringSet(KemcoBilling.ENTITLED_ITEMS, null));
		assertEquals("stage2", new savePreData(host.shop, host.shop.getPackageName()).getUnlockedItems());
		// Set by onSuccess after the grant.
		assertEquals(Activity.RESULT_OK, shadowOf(host.shop).getResultCode());
	}

	@Test
	public void restoreGrantsWhatIsNewOnce() {
		// A payment of 0 points with stage2 unlocked: the toast gets no point part, and no payment
		// page is opened.
		server.pay(purchaseID, 0, "stage2");
		host.tap("restore");

		assertNull(host.paymentPage());
		assertEquals("Thank you for your purchase. ", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singleton("stage2"), host.shop
				.getSharedPreferences(KemcoBilling.PREF, 0).getStringSet(KemcoBilling.ENTITLED_ITEMS, null));
		host.tap("restore");
		// Nothing new is paid on the second restore, so the payment page opens with an empty item.
		assertEquals("", host.paymentPage().getData().getQueryParameter("item"));
	}

	@Test
	public void serverErrorShowsItsCode() {
		// The pay-info server answers with this code instead of a result, so no page opens and the
		// code appears in the dialog.
		server.payError = "ERR_MAINTENANCE";
		host.tap("coin100");

		assertNull(host.paymentPage());
		assertEquals(host.shop.getString(R.string.kb_error_billing) + " (ERR_MAINTENANCE)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
