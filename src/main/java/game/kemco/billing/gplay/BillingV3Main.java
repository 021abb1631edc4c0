/*
 * Drives purchases through the kemcoBillingV3Act activity and settles the outcome from data saved
 * through savePreData. start_Billing, payInfo and getGplayItemList all end in access_Activity,
 * which starts that activity with the request in the KEMCO_ITEM_ID extra. pay_result reads the
 * saved backup string, totals its points and collects its download items. It then calls either
 * notBilling or item_Get, and both of these clear the check flag and the backup.
 */
package game.kemco.billing.gplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import game.kemco.billing.common.http.httpres;
import game.kemco.billing.gplay.inapp.kemcoBillingV3Act;
import game.kemco.billing.gplay.inapp.savePreData;
import game.kemco.billing.gplay.util.SkuDetails;

import java.util.Map;

public class BillingV3Main extends BillingMain {

	static final String TAG = "BillingV3Main";

	/**
	 * These private fields hide the base-class fields of the same names, so this class reads and
	 * writes its own copies and not the ones BillingMain's methods use.
	 */
	private Activity act; 
	private String dlContent;
	private String pacName;
	private httpres http;
	private String item = "";
	private boolean http_flag;
	
	public BillingV3Main(Activity activity, String dl_code) {
		super(activity,dl_code);
		this.act = activity;
		this.http_flag = true;
		this.dlContent = dl_code;
		this.pacName = act.getPackageName();
	}
	
	@Override
	public void item_Get(int payPoint,String[] dlitem,String dlrespons ,String[] flagitem){
		savePreData dat = new savePreData(act,pacName);
		dat.savChackFlag(false);
		dat.savBackClear();
	}
	
	@Override
	public void notBilling(){
		savePreData dat = new savePreData(act,pacName);
		dat.savChackFlag(false);
		dat.savBackClear();
	}
	
	@Override
	public void billingError(String err_code){}
	
	public void getGplayItem(Map<String, SkuDetails> itemMap){}
	
	@Override
	public void getGplayItemList(String[] itemCodeList) {
		
		// The request becomes GET_ITEM_LIST followed by each code and a comma, so the codes a and
		// b give GET_ITEM_LIST,a,b, with a trailing comma.
		this.item = "GET_ITEM_LIST,";
		for (int i=0; i < itemCodeList.length; i++) {
			this.item = item + itemCodeList[i] + ",";
		}
		
		ConnectivityManager cm = (ConnectivityManager)this.act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if(nInfo != null && nInfo.isConnected()){
			this.access_Activity();
		}else{
			this.payInfo_error("NOTACCESS");
		}
	}
	
	@Override
	public void start_Billing(String item_code) {
		this.item = item_code;
		this.payInfo();
			
	}
	
	@Override
	public void payInfo() {
		this.access_Activity();
	}

	@Override
	public int payPoint_re(String code) {
		int i = -1;
		try{
			i = Integer.parseInt(code);
		}catch(NumberFormatException e){}
		return i;
	}
	
	@Override
	public void pay_result(){
		
		savePreData dat = new savePreData(act,pacName);
		String backup = dat.resBackup();
		
		Log.i(TAG, "pay result=" + backup);
		Log.i(TAG, "dlContent=" + this.dlContent);
		
		String[] itemCode = backup.split(",",0);
		
		int Point = 0;
		String dlitem = "";
		String flagitem = "";
		
		// An entry containing = adds the number after it to Point, and a missing or non-numeric
		// value adds 0. All other entries are joined into dlitem. A backup of A,B=3,C=2 gives a
		// Point of 5 and a dlitem of A,C.
		for(String item : itemCode){
			
			if(item.indexOf("=") != -1){
				String[] pointItem = item.split("=",0);
				int plus = 0;	
				try{
					if(pointItem.length > 1) plus = Integer.parseInt(pointItem[1]);
				}catch(NumberFormatException e){}
				Point = Point + plus;
			}else{
				if(dlitem.equals("")){
					dlitem = "" + item;
				}else{
					dlitem = dlitem + "," + item;
				}
			}
			
		}
		
		this.pay_result(Point,dlitem,flagitem);
		
	}
	
	/**
	 * Returns true when every non-empty entry of updldata also appears in dldata, and also when
	 * updldata is null or empty. Returns false when updldata has entries but dldata is null or
	 * empty. With dldata A,B, an updldata of B gives true and an updldata of C gives false.
	 */
	public boolean dlItemCheck(String dldata,String updldata){
		
		boolean re = true;
		
		if(updldata != null && !updldata.equals("")){
			if(dldata != null && !dldata.equals("")){
				String[] dat1 = dldata.split(",",0);
				String[] dat2 = updldata.split(",",0);
				
				for(String str : dat2){
					
					if(!str.equals("")){
						
						for(String str1 : dat1){
							
							if(str1.equals("")) continue;
							re = false;
							if(str.equals(str1)){
								re = true;
								break;
							}
							
						}
						
						if(!re) break;
					}
				}
				
			}else{
				re = false;
			}
		}else{
			re = true;
		}
		
		return re;
	}
	
	@Override
	public void pay_result(int payPoint,String dlitem,String flagitem){
		
		Log.i(TAG, "pay result=" + Integer.toString(payPoint) + ",item1-" + dlitem + ",item2-" + flagitem);
		
		// A result is nothing new when it has no points, no download item outside the known list
		// and no flags. Otherwise the new list becomes dlContent and the items are delivered.
		if(payPoint == 0 && this.dlItemCheck(this.dlContent,dlitem) && flagitem.equals("")){
			this.notBilling();			
		}else{
			
			this.dlContent = dlitem;
			String[] dataok1 = dlitem.split(",", 0);
			String[] dataok2 = flagitem.split(",", 0);
			this.http_flag = true;
			this.item_Get(payPoint,dataok1,dlitem,dataok2);
			
		}
	}
	
	@Override
	public void payInfo_error(String code){
		this.http_flag = true;
		this.billingError(code);
	}
	
	@Override
	public void access_Activity(){
		Intent i = new Intent(this.act.getApplicationContext(),kemcoBillingV3Act.class);
		i.putExtra("KEMCO_ITEM_ID",this.item);
		this.act.startActivityForResult(i, 0);
	}
}
