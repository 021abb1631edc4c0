/*
 * Runs one Google Play in-app billing session for the item ID passed in the launching intent and
 * hands a result code back to the caller. IabHelper setup leads to an inventory query, then a
 * download of the app's item list, then consumePurchases. That method backs up verified owned
 * purchases through savePreData and consumes owned consumables before billingRequest starts the
 * purchase flow. The purchase outcome comes back through onActivityResult to
 * mPurchaseFinishedListener, which verifies the signature, records a backup and consumes
 * consumables. Results and errors both go through finish(String), which releases dialogs, the HTTP
 * task and the timer and returns the code in the RESPONS extra.
 */
package game.kemco.billing.gplay.inapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import game.kemco.billing.KemcoBilling;
import game.kemco.billing.HttpUtil;
import game.kemco.billing.KemcoBillingBaseActivity;
import game.kemco.billing.R;
import game.kemco.billing.common.http.httpres;
import game.kemco.billing.gplay.util.IabHelper;
import game.kemco.billing.gplay.util.IabResult;
import game.kemco.billing.gplay.util.Inventory;
import game.kemco.billing.gplay.util.KemcoServerVerifier;
import game.kemco.billing.gplay.util.Purchase;
import game.kemco.billing.gplay.util.Security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class kemcoBillingV3Act extends FragmentActivity{

	private final static String TAG ="V3Act";

	// request code
	private static final int RC_REQUEST = 1001;

	// item list url
	private static final String ITEMS_URL = "https://shop.example/app/item/getitemlist.php?";

	// states
	private static final int START = 0;
	private static final int INAPP = 1;
	private static final int PAYINFO = 2;
	private static final int END = 3;

	/**
	 * Set to START and then INAPP in onCreate, and to END in finish.
	 */
	private int sflag = START;

	Context mContext;
	String pac_name;
	String mPublicKey;
	String mSKU;
	IabHelper mHelper;
	private httpres http;
	private savePreData pref_dat;

	public timer time_Restriction;
	String dev_name;

	ProgressDialog load_Dialog;
	AlertDialog chack_Dialog;

	private KemcoServerVerifier mKemcoServerVerifier;

	/**
	 * Item list parsed from the server response; it is set only once dataLoad runs.
	 */
	KemcoInventory mKemcoInventory = null;
	/**
	 * Google Play inventory from the query; consumePurchases matches it against mKemcoInventory by
	 * SKU.
	 */
	Inventory mInventory = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Check the orientation
		super.onCreate(savedInstanceState);
		if (KemcoBilling.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(KemcoBilling.getOrientation());
		}
		sflag = START;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		this.setContentView(R.layout.billing);

		pac_name  = this.getPackageName();

		pref_dat = new savePreData(this,pac_name);
		// The backup survives only when the check flag is set and backup data exists; in every
		// other case the flag and all three backup lists are reset.
		if(pref_dat.resChackFlag()){
			String save_dat = pref_dat.resBackup();
			if(!save_dat.equals("")){
				// backup data from an unfinished consumption is still pending
				mSKU = "";
			}else{
				pref_dat.savChackFlag(false);
				pref_dat.savBackClear();
			}

		}else{
			pref_dat.savChackFlag(false);
			pref_dat.savBackClear();
		}

		// device name, url encoded as utf-8
		String en_str = "";
		try {
			// Build.MODEL is URL-encoded so it can go into a query string, for example a space
			// becomes '+'; dev_name stays empty if encoding throws.
			en_str = URLEncoder.encode(Build.MODEL,"utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("error", ""+e);
		}
		dev_name = en_str;
		// The timer is created here but first ticks in onResume.
		this.time_Restriction = new timer();
		sflag = INAPP;

		mContext = this;

		// get parameter
		mSKU = getIntent().getStringExtra("KEMCO_ITEM_ID");

		// Get the public key
		try {
			// The key comes from the manifest meta-data entry android.publickey and serves both
			// IabHelper and every Security.verifyPurchase call below.
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			mPublicKey = bundle.getString("android.publickey");

			// Set up IabHelper
			mHelper = new IabHelper(this, mPublicKey);
			mHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {

					// A setup failure ends the session with the helper's message, and success
					// chains straight into the asynchronous inventory query.
					if (!result.isSuccess()) {
						// Oh no, there was a problem.
						errorAct(result.getAPI2ErrorMessage());
						return;
					}else {
						// Hooray, IAB is fully set up.
						// Check Inventory
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
			errorAct("No public key");
			e.printStackTrace();
		}


	}

	// Called when the inventory query is complete
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				// handle error here
				errorAct(result.getAPI2ErrorMessage());
			}else{
				mInventory = inventory;

				// The item list is requested by package name, appended as the pname parameter to
				// the URL built by HttpUtil.serverUrl.
				String itemurl=HttpUtil.serverUrl(ITEMS_URL)+"pname="+pac_name;

				ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo nInfo = cm.getActiveNetworkInfo();
				// Without an active connected network no request is made and the session ends with
				// NOTACCESS.
				if( nInfo != null && nInfo.isConnected() ){
					// load the item list from the server
					http=new httpres(mContext,itemurl,false){
						public void dataLoad(String result) {
							// An item list that parses as empty ends the session, using the raw
							// response text as the error code.
							mKemcoInventory = new KemcoInventory(result);
							if (!mKemcoInventory.isEmpty()){
								consumePurchases();
							}else{
								errorAct(result);
							}
						}
					};
					http.execute("start");
				}else{
					errorAct("NOTACCESS");
				}
			}
		}
	};

	// Consume purchases
	private void consumePurchases() {

		// Set by the first purchase whose signature fails to verify.
		boolean error = false;

		// owned consumable items
		List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
		for (String SKU : mKemcoInventory.getConsumableItems()) {
			if (mInventory.hasPurchase(SKU)) {
				purchasesToConsume.add(mInventory.getPurchase(SKU));
			}
		}

		// Clearing the backup whenever consumables are owned makes the block below rebuild it from
		// every owned item, because resBackup then returns an empty string.
		if(purchasesToConsume.size() > 0){
			pref_dat.savBackClear();
		}


		// back up all verified purchases when no backup is stored
		if(pref_dat.resBackup().equals("")){
			// Consumables are stored as sku=point, for example a consumable worth 100 points
			// becomes its SKU followed by =100, and other items as the bare SKU, each with its
			// purchase time from long_date.
			for (String SKU : mKemcoInventory.getAllItems()) {
				if (mInventory.hasPurchase(SKU)) {
					boolean verifyPurchase = Security.verifyPurchase(mPublicKey, mInventory.getPurchase(SKU).getOriginalJson(), mInventory
							.getPurchase(SKU).getSignature());
					if (verifyPurchase) {
						if (mKemcoInventory.isConsumable(SKU)) {
							// consumable items are saved with their point value
							String p = "="+mKemcoInventory.getConsumablePoint(mInventory.getPurchase(SKU).getSku());
							pref_dat.savBackup(
									mInventory.getPurchase(SKU).getSku()+p,
									long_date(mInventory.getPurchase(SKU).getPurchaseTime()),
									"");
						} else {
							pref_dat.savBackup(
									mInventory.getPurchase(SKU).getSku(),
									long_date(mInventory.getPurchase(SKU).getPurchaseTime()),
									""
									);
						}
					} else {
						// Stops at the first bad signature; entries already appended stay saved,
						// and nothing is consumed.
						error = true;
						break;
					}
				}
			}

		}



		if (!error){
			if (purchasesToConsume.size() > 0){
				// mark the consumption as in progress
				pref_dat.savChackFlag(true);
				// The check flag stays set afterwards, so the next onCreate keeps the backup
				// instead of clearing it.
				mHelper.consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);
			}else{
				// With nothing to consume, the session goes straight to the purchase flow.
				billingRequest();
			}

		}else {
			errorAct("KEMCO_SERVER_VERIFICATION_FAILED");
		}
	}



	/**
	 * Starts the purchase flow, or returns the result when no item is requested.
	 */
	public void billingRequest() {
		// An empty SKU requests no purchase, so the session ends with RESULT once the inventory
		// has been synced.
		if(!mSKU.equals("")){
			// RC_REQUEST lets handleActivityResult match the returning activity result to this
			// flow.
			mHelper.launchPurchaseFlow(this, mSKU, RC_REQUEST, mPurchaseFinishedListener);
		}else{
			result("RESULT");
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Log.d(TAG, "Purchase failed. Calling errorAct");
				// ERR
				if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
				}
				errorAct(result.getAPI2ErrorMessage());
				return;
			}else{
				// The signature is checked against the manifest key before anything is stored.
				boolean verifyPurchase = Security.verifyPurchase(mPublicKey, purchase.getOriginalJson(), purchase.getSignature());
				if (verifyPurchase) {

					if (!mKemcoInventory.isEmpty()) {

						if (mKemcoInventory.exists(purchase.getSku())) {

							// The backup entry and the check flag are written before consumeAsync,
							// so the record already exists while consumption is pending.
							if (mKemcoInventory.isConsumable(purchase.getSku())) {
								// back up the consumable item before consuming it
								String p = "="+mKemcoInventory.getConsumablePoint(purchase.getSku());
								pref_dat.savBackup(
										purchase.getSku()+p,
										long_date(purchase.getPurchaseTime()),
										""
										);

								pref_dat.savChackFlag(true);

								mHelper.consumeAsync(purchase, mConsumeFinishedListener);

							} else {

								pref_dat.savBackup(
										purchase.getSku(),
										long_date(purchase.getPurchaseTime()),
										""
										);
								// A non-consumable needs no consumption, so the session ends as
								// soon as the backup is saved.
								result("RESULT");
							}

						}
					}
				} else {

					errorAct("KEMCO_SERVER_VERIFICATION_FAILED");
					return;
				}
			}
		}
	};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// If Consume successful
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");

				Log.d(TAG, "Purchase successful.");
				result("RESULT");
			}else{
				errorAct(result.getAPI2ErrorMessage());
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	// Callback that notifies when a multi-item consumption operation finishes.
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			// flag ends true only when every result succeeds; the first failure reports its
			// message through errorAct and stops the loop.
			boolean flag = false;
			Log.d(TAG, "Multiple consumption finished.");

			int cnt = 0;
			for (IabResult result: results) {
				if (result.isSuccess()) {
					flag = true;
					// cnt indexes purchases in step with results, so both lists must line up.
					Log.d(TAG, "Consumption finished. Purchase: " + purchases.get(cnt) + ", result: " + result);
				}else{
					flag = false;
					errorAct(result.getAPI2ErrorMessage());
					break;
				}
				cnt++;
			}
			Log.d(TAG, "End consumption flow.");
			if (flag){
				result("RESULT");
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			// The helper handled it and calls mPurchaseFinishedListener itself.
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	protected void onStart(){
		Log.i(TAG,"onStart");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG,"onResume");
		super.onResume();
		// timeCnt is not reset here, so time counted before a pause still counts after it; onPause
		// removes the queued tick so background time does not count.
		if(this.time_Restriction != null){
			// sleep(0) queues the first tick at once, and later ticks follow one second apart.
			this.time_Restriction.sleep(0);		// start the timer
		}else{
			// free() nulls the timer, so resuming after finish reports SUSPENSION.
			errorAct("SUSPENSION");
		}
	}
	@Override
	protected void onPause()
	{
		Log.i(TAG,"onPause");
		super.onPause();
		if(this.time_Restriction != null){
			time_Restriction.stop();			// stop the timer
		}
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "On destroy");
		// The helper is disposed and the verifier task cancelled before super.onDestroy; free()
		// then runs again, which does no harm because it nulls each field it releases.
		if (mHelper != null){
			mHelper.dispose();
		}
		mHelper = null;

		if (mKemcoServerVerifier != null){
			mKemcoServerVerifier.cancel(true);
			mKemcoServerVerifier = null;
		}
		super.onDestroy();
		free();

		System.gc();
	}

	// release resources
	public void free(){
		// Each resource is null-checked and then nulled, so free may run from both finish and
		// onDestroy.
		if(http != null){
			http.free_httpres();
			http = null;
		}

		if(load_Dialog != null){
			load_Dialog.dismiss();
			load_Dialog = null;

		}
		if(chack_Dialog != null){
			chack_Dialog.dismiss();
			chack_Dialog = null;

		}
		if(time_Restriction != null){
			time_Restriction.stop();
			time_Restriction = null;
		}
	}


	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back returns false, reporting the key as not handled here, while every other key returns
		// true and is consumed.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			return false;
		}
		return true;
	}

	/**
	 * result and errorAct behave the same; only the code string tells success from failure.
	 */
	public void result(String resultcode){
		finish(resultcode);
	}
	public void errorAct(String errcode){
		finish(errcode);
	}
	// return the code to the calling activity and close
	public void finish(String code){

		free();

		sflag = END;
		// The intent is used only as result data for setResult; it is not started.
		Intent i = new Intent(getApplicationContext(),KemcoBillingBaseActivity.class);
		i.putExtra("RESPONS",code);
		// close BillingActivity
		setResult(RESULT_OK, i);
		// The no-argument Activity.finish closes the screen and delivers the result set above.
		finish();
	}
	// ticks once a second and times out after 30 ticks
	public class timer extends Handler {
		/**
		 * Counts ticks across pauses, because only onPause's stop halts ticking and nothing resets
		 * the count.
		 */
		int timeCnt =0;
		/**
		 * Starting from sleep(0), the count passes 30 on the 31st tick, which comes about 30
		 * seconds of foreground time later.
		 */
		public void handleMessage(Message msg) {    // handle timer
			timeCnt++;
			if(this.timeCnt > 30){
				timeOut();
			}
			sleep(1 * 1000);
		}
		public void sleep(long delayMills) {
			// Removing the pending tick first keeps at most one queued, so repeated sleep calls
			// never stack ticks.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
		public void stop() {
			this.removeMessages(0);
		}
	}
	public void timeOut(){
		// A session with no item to buy reports NOTPAY on timeout, and a purchase session reports
		// TIMEOUT.
		if(mSKU.equals("")){
			errorAct("NOTPAY");
		}else{
			errorAct("TIMEOUT");
		}
	}
	/**
	 * Any dialog already showing is dismissed first, and the new spinner cannot be cancelled by
	 * the user.
	 */
	public void loadDialog(String title,String message){
		if(load_Dialog != null){
			load_Dialog.dismiss();
			load_Dialog = null;
		}

		load_Dialog = new ProgressDialog(this);
		load_Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		load_Dialog.setCancelable(false);
		load_Dialog.setTitle(title);
		load_Dialog.setMessage(message);
		load_Dialog.show();
	}
	public void loadDialog_stop(){
		if(load_Dialog != null){
			load_Dialog.dismiss();
			load_Dialog = null;
		}
	}
	public void chackDialog(String title,String message){

		if(chack_Dialog != null){
			chack_Dialog.dismiss();
			chack_Dialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back and search are consumed, so the dialog closes only through its OK button,
				// which then calls okAct.
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode){
					return true;
				}
				return false;
			}
		});
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				okAct();
			}
		});
		chack_Dialog = builder.create();
		chack_Dialog.show();
	}
	public void okAct(){

	}


	// formats a time in milliseconds as yyyy-MM-dd HH:mm:ss
	public String long_date(long time){
		// Calendar.getInstance uses the device's default time zone, so the text is local time
		// formatted as yyyy-MM-dd HH:mm:ss.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int year = cal.get(Calendar.YEAR);
		// months are zero based
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		String dat = year+"-";
		dat += tenCode(month)+"-";
		dat += tenCode(day)+" ";
		dat += tenCode(hour)+":";
		dat += tenCode(minute)+":";
		dat += tenCode(second);

		Log.i(TAG, "long_date = "+dat);
		return dat;
	}
	public String tenCode(int m){
		String res;
		// Pads to two digits: 7 gives 07, while 15 stays 15.
		if(m < 10){
			res ="0"+m;
		}else{
			res=""+m;
		}
		return res;
	}
}
