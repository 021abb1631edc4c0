package game.kemco.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import game.kemco.billing.gplay.inapp.kemcoBillingV3Act;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part for the shop under Robolectric, as a game would open it: starts the shop,
 * lets the server calls answer, taps, starts kemcoBillingV3Act when the shop asks for it and hands
 * its result back, and comes back from the payment page.
 */
public class ShopHost {

	public final KemcoBillingBaseActivity shop;
	private final ActivityController<KemcoBillingBaseActivity> controller;
	private final PausedExecutorService background = new PausedExecutorService();

	public ShopHost(String market, String... itemCodes) {
		ShadowPausedAsyncTask.overrideExecutor(background);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				KemcoBillingBaseActivity.class).putExtra("KEMCO_MARKET", market)
				.putExtra("KEMCO_ITEM_LIST", itemCodes);
		controller = Robolectric.buildActivity(KemcoBillingBaseActivity.class, intent).setup();
		shop = controller.get();
		settle();
	}

	/** Taps the list row of the item code, or the restore button when it is "restore". */
	public void tap(String itemCode) {
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		if (itemCode.equals("restore")) {
			list.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		} else {
			CharSequence[] rows = shadowOf(list).getItems();
			for (int i = 0; i < rows.length; i++)
				if (rows[i].toString().startsWith(itemCode + ":"))
					shadowOf(list).clickOnItem(i);
		}
		settle();
	}

	/** The payment page the shop opened since the last call, or null. */
	public Intent paymentPage() {
		Intent next = shadowOf(shop).getNextStartedActivity();
		return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
	}

	/** Back in the shop from the payment page. */
	public void backFromPaymentPage() {
		controller.pause().stop().restart().start().resume();
		settle();
	}

	/** Taps OK on the dialog shown. */
	public void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Runs what is queued; the Google Play session the shop asks for runs to its end. */
	private void settle() {
		drain();
		ShadowActivity.IntentForResult started = shadowOf(shop).peekNextStartedActivityForResult();
		if (started != null && started.intent.getComponent() != null && started.intent.getComponent()
				.getClassName().equals(kemcoBillingV3Act.class.getName())) {
			shadowOf(shop).getNextStartedActivityForResult();
			ActivityController<kemcoBillingV3Act> session =
					Robolectric.buildActivity(kemcoBillingV3Act.class, started.intent).setup();
			drain();
			ShadowActivity ended = shadowOf(session.get());
			shadowOf(shop).receiveResult(started.intent, ended.getResultCode(), ended.getResultIntent());
			session.pause().stop().destroy();
			settle();
		}
	}

	// the main looper and the server calls, until nothing is left
	private void drain() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}
}
