package game.kemco.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: opens the shop in Robolectric as a game would, with the stand-ins of
 * stubs/ (the item list of stubs/items.txt, nothing paid), prints what the screen shows and does
 * the taps given: "MARKET code,code,... tap tap ..." in the system property shop.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopExample {

	private int toasts;

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("shop", "TEIKOKU coin100,stage2,gone coin100 restore").split(" ");
		BillingServerStub server = new BillingServerStub(
				new String(Files.readAllBytes(Paths.get("stubs/items.txt")), "UTF-8").trim());
		System.out.println("> open the shop: " + args[0] + " " + args[1]);
		ShopHost host = new ShopHost(args[0], args[1].split(","));
		show(host);
		for (int i = 2; i < args.length && !host.shop.isFinishing(); i++) {
			System.out.println("> tap " + args[i]);
			host.tap(args[i]);
			Intent page = host.paymentPage();
			if (page != null) {
				System.out.println("[payment page] " + page.getData() + "\n> back in the shop");
				host.backFromPaymentPage();
			}
			show(host);
		}
		server.stop();
	}

	// prints new toasts and the dialog shown; a message is answered with OK
	private void show(ShopHost host) {
		if (toasts < ShadowToast.shownToastCount())
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (host.shop.isFinishing()) {
			System.out.println("[shop closed]");
		} else if (shadowOf(dialog).getMessage().length() > 0) {
			System.out.println("[dialog] " + shadowOf(dialog).getMessage() + "\n> OK");
			host.ok();
			show(host);
		} else {
			System.out.println("[" + shadowOf(dialog).getTitle() + "]");
			for (CharSequence row : shadowOf(dialog).getItems())
				System.out.println("  " + row);
			System.out.println("  (" + host.shop.getString(R.string.kb_restore) + ")");
		}
	}
}
