/*
 * Base purchase flow with empty hooks for subclasses to fill in. pay_result decides between
 * delivering items and reporting that nothing was bought, and it uses http_flag to allow one retry
 * through access_Activity.
 */
package game.kemco.billing.gplay;

import android.app.Activity;

import game.kemco.billing.common.http.httpres;

public class BillingMain{

	private Activity act; 
	private String dlContent;
	private String pacName;
	protected httpres http;
	protected String item = "";
	public boolean http_flag;
	
	public BillingMain(Activity activity, String dl_code) {
		this.act = activity;
		this.http_flag = true;
		this.dlContent = dl_code;
		this.pacName = act.getPackageName();
	}
	
	
	public void item_Get(int payPoint,String[] dlitem,String dlrespons ,String[] flagitem){}
	public void notBilling(){}
	public void billingError(String err_code){}
	
	public void start_Billing(String item_code) {
		
		this.item = item_code;
		this.payInfo();
			
	}
	public void payInfo() {

		if (this.http != null) {
			this.http.free_httpres();
			this.http = null;
		}

	}

	public int payPoint_re(String code) {
		// Returns -1 when code is not a whole number, so 12 gives 12 and x gives -1.
		int i = -1;
		try{
			i = Integer.parseInt(code);
		}catch(NumberFormatException e){}
		return i;
	}
	
	
	public void pay_result(){}
	public void pay_result(int payPoint,String dlitem,String flagitem){
		
		// A result with no points, the same download list as before and no flags counts as nothing
		// new. The first time, with http_flag true, it retries through access_Activity. The next
		// such result resets the flag and calls notBilling.
		if(payPoint == 0 && dlitem.equals(dlContent) && flagitem.equals("")){
			
			if(this.http_flag){
				this.http_flag = false;
				this.access_Activity();
			}else{
				this.http_flag = true;
				this.notBilling();
			}
			
		}else{
			
			this.dlContent = dlitem;
			String[] dataok1 = dlitem.split(",", 0);
			String[] dataok2 = flagitem.split(",", 0);
			this.http_flag = true;
			this.item_Get(payPoint,dataok1,dlitem,dataok2);
			
		}
	}
	public void payInfo_error(String code){
		this.http_flag = true;
		this.billingError(code);
	}
	
	public void access_Activity(){}
	public void getGplayItemList(){}
	public void getGplayItemList(String[] itemList){}
};
