/*
 * Robolectric tests of the TEIKOKU shop's item list: only the requested items that the server
 * sells are listed, with price and points, and failing item data shows its dialog and closes the
 * shop.
 */
package game.kemco.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	private BillingServerStub server;

	@Before
	public void startServer() throws Exception {
		// "other" is sold by the server but not requested by the game, so it never appears.
		server = new BillingServerStub("coin100=120=100,stage2=240=0,other=100=10");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void listsTheItemsTheServerSells() {
		ShopHost host = new ShopHost("TEIKOKU", "coin100", "stage2", "gone");

		assertArrayEquals(new CharSequence[] { "coin100: 120 yen, 100 points", "stage2: 240 yen, 0 points" },
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// "gone" is missing from the answer and is the third requested code, so index 2 is marked
		// unavailable.
		assertFalse(host.shop.skuList.get(2).isAvailable);
	}

	@Test
	public void failedItemDataClosesTheShop() {
		// Three failures: an error answer, an empty answer, and no answer with the network removed
		// as well.
		for (String answer : new String[] { "ERR", "", null }) {
			server.itemList = answer;
			if (answer == null) {
				ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
				// No active network.
				shadowOf(cm).setActiveNetworkInfo(null);
			}
			ShopHost host = new ShopHost("TEIKOKU", "coin100");

			assertEquals(answer, host.shop.getString(R.string.kbt_error_failed_itemdata),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			host.ok();
			// OK on this dialog finishes the shop instead of returning to a list.
			assertTrue(answer, host.shop.isFinishing());
		}
	}
}
