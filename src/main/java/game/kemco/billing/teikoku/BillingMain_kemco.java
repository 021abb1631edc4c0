package game.kemco.billing.teikoku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import game.kemco.billing.HttpUtil;
import game.kemco.billing.common.http.httpres;
import game.kemco.billing.gplay.BillingMain;

/**
 * The web-payment client. payInfo() asks the pay-info server what this purchase ID has been paid
 * (answer "point|dlItems|flagItems"); BillingMain.pay_result decides between the payment page,
 * NOTPAY and the grant. Any other answer is an error code.
 */
public class BillingMain_kemco extends BillingMain {

	private static final String PAY_INFO_URL = "https://billing.example/app/pay/payinfo.php";
	private static final String PAY_PAGE_URL = "https://billing.example/app/pay/pay.php";

	private Activity act;
	private String purchaseID;

	public BillingMain_kemco(Activity activity, String dl_code, String purchaseID) {
		super(activity, dl_code);
		this.act = activity;
		this.purchaseID = purchaseID;
	}

	@Override
	public void payInfo() {
		super.payInfo();
		http = new httpres(act, HttpUtil.serverUrl(PAY_INFO_URL), true) {
			@Override
			public void dataLoad(String resStr) {
				String[] res = resStr.split("\\|", -1);
				if (res.length == 3 && payPoint_re(res[0]) >= 0) {
					pay_result(payPoint_re(res[0]), res[1], res[2]);
				} else {
					payInfo_error(resStr);
				}
			}
		};
		http.postData_set("pname", act.getPackageName());
		http.postData_set("id", purchaseID);
		http.postData_set("item", item);
		http.execute("start");
	}

	// 支払いページを開く
	@Override
	public void access_Activity() {
		Uri uri = Uri.parse(HttpUtil.serverUrl(PAY_PAGE_URL)).buildUpon()
				.appendQueryParameter("pname", act.getPackageName())
				.appendQueryParameter("id", purchaseID)
				.appendQueryParameter("item", item).build();
		act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
