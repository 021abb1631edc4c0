/*
 * Robolectric tests of the Google Play path: BillingServerStub answers the item list, and
 * purchases are JSON signed with a fresh RSA key pair and placed in IabHelper's static owned and
 * forSale maps. ShopHost runs each session to its end, so every tap's result can be checked right
 * after it. The tests cover granting and consuming, refusing purchases that fail verification,
 * restoring, and an item-list error.
 */
package game.kemco.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import game.kemco.billing.gplay.inapp.savePreData;
import game.kemco.billing.gplay.util.IabHelper;
import game.kemco.billing.gplay.util.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GplayTest {

	private BillingServerStub server;
	private ShopHost host;
	private KeyPair keys;

	@Before
	public void openShop() throws Exception {
		// coin100 is worth 100 points, so consumable; stage2 is worth 0 points, so it is an
		// unlock.
		server = new BillingServerStub("coin100=120=100,stage2=240=0");
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		host = new ShopHost("GPLAY", "coin100", "stage2");
	}

	@After
	public void stopServer() {
		server.stop();
		// The IabHelper maps are static and would otherwise carry purchases into the next test.
		IabHelper.owned.clear();
		IabHelper.forSale.clear();
	}

	private void setPublicKey() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Stores the Base64 public key as the app's "android.publickey" metadata; tests that skip
		// this expect KEMCO_SERVER_VERIFICATION_FAILED.
		shadowOf(pm).getInternalMutablePackageInfo(host.shop.getPackageName()).applicationInfo.metaData
				.putString("android.publickey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
	}

	private Purchase purchase(String sku, KeyPair signer) throws Exception {
		// The signature is SHA1withRSA over the UTF-8 bytes of this JSON, sent Base64; signing
		// with another key pair makes verification fail.
		String json = "{\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000}";
		Signature sign = Signature.getInstance("SHA1withRSA");
		sign.initSign(signer.getPrivate());
		sign.update(json.getBytes(StandardCharsets.UTF_8));
		return new Purchase(json, Base64.getEncoder().encodeToString(sign.sign()));
	}

	private SharedPreferences granted() {
		return host.shop.getSharedPreferences(KemcoBilling.PREF, 0);
	}

	private void assertShown(String code) {
		assertEquals(host.shop.getString(R.string.kb_error_billing) + " (" + code + ")",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// OK brings the list back, so the next tap finds its rows.
		host.ok();
	}

	@Test
	public void unpaidPurchaseIsCancelled() {
		// Nothing for sale, so the purchase flow ends USER_CANCELED, which is shown as the error
		// code.
		host.tap("coin100");

		assertShown("USER_CANCELED");
	}

	@Test
	public void purchasesAreGrantedAndTheBackupCleared() throws Exception {
		setPublicKey();
		IabHelper.forSale.put("coin100", purchase("coin100", keys));
		IabHelper.forSale.put("stage2", purchase("stage2", keys));
		host.tap("coin100");

		assertEquals("Thank you for your purchase. 100 points added", ShadowToast.getTextOfLatestToast());
		assertEquals(100, granted().getInt(KemcoBilling.POINT, 0));
		// The flow put coin100 in owned; it is empty again, so the consumable was consumed after
		// the grant.
		assertTrue(IabHelper.owned.isEmpty());
		host.tap("stage2");
		assertEquals(Collections.singleton("stage2"), granted().getStringSet(KemcoBilling.ENTITLED_ITEMS, null));
		// Still 100, because stage2 adds 0 points.
		assertEquals(100, granted().getInt(KemcoBilling.MONTHLY_POINT, 0));
		savePreData dat = new savePreData(host.shop, host.shop.getPackageName());
		assertEquals("stage2", dat.getUnlockedItems());
		// The unlock is stored for the next session, and the backup must be empty once the grant
		// is done.
		assertEquals("", dat.resBackup());
	}

	@Test
	public void unverifiedPurchaseIsRefused() throws Exception {
		IabHelper.forSale.put("coin100", purchase("coin100", keys));
		host.tap("coin100");
		assertShown("KEMCO_SERVER_VERIFICATION_FAILED");

		setPublicKey();
		IabHelper.forSale.put("coin100", purchase("coin100", KeyPairGenerator.getInstance("RSA").generateKeyPair()));
		// The refused first flow left coin100 in owned; clearing it makes the second flow a new
		// purchase, signed by a key that does not match the metadata.
		IabHelper.owned.clear();
		host.tap("coin100");
		assertShown("KEMCO_SERVER_VERIFICATION_FAILED");
		assertEquals(0, granted().getInt(KemcoBilling.POINT, 0));
	}

	@Test
	public void restoreConsumesAndGrantsWhatIsOwnedOnce() throws Exception {
		setPublicKey();
		IabHelper.owned.put("coin100", purchase("coin100", keys));
		IabHelper.owned.put("stage2", purchase("stage2", keys));
		host.tap("restore");

		assertEquals(100, granted().getInt(KemcoBilling.POINT, 0));
		assertEquals(Collections.singleton("stage2"), granted().getStringSet(KemcoBilling.ENTITLED_ITEMS, null));
		// Restore consumes coin100 and grants its 100 points, while the unlocked stage2 stays
		// owned.
		assertEquals(Arrays.asList("stage2"), Arrays.asList(IabHelper.owned.keySet().toArray()));
		host.tap("restore");
		// A second restore finds nothing new to grant and ends with NOTPAY.
		assertShown("NOTPAY");
	}

	@Test
	public void itemListErrorEndsTheSession() {
		// With the item list answering ERR, tapping coin100 is expected to end in the billing
		// error dialog carrying ERR.
		server.itemList = "ERR";
		host.tap("coin100");

		assertShown("ERR");
	}
}
