/*
 * Fetches this app's item list from the billing server and splits it into per-item arrays for an
 * abstract subclass. listGet_start checks for an active network and then runs a GET through
 * httpres with the package name as the pname parameter. On the main thread the result either
 * becomes an error code or is split on commas and passed to item_chack.
 */
package game.kemco.billing.common.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import game.kemco.billing.HttpUtil;

public abstract class itemcodeGet {
	
	private static final String ITEM_LIST_URL = "https://billing.example/app/item/getitemlist.php?";
	private httpres http;
	private Activity act;
	private String pacname;

	
	public itemcodeGet(Activity activity){
		act = activity;
		pacname = act.getPackageName();
	}

	public void listGet_start(){
		
		String url = HttpUtil.serverUrl(ITEM_LIST_URL) + "pname=" + pacname;
		
		ConnectivityManager cm = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if(nInfo != null && nInfo.isConnected()){
			
			http = new httpres(act,url,false){
				@Override
				public void dataLoad(String resStr){
					// An empty body, which comes back on failure or on status 400 and above,
					// reports ACCESSERROR. A body of exactly ERR is passed on as the error code.
					if(resStr != null && resStr != ""){
						if(resStr.equals("ERR")){
							itemListError(resStr); 
						}else{	
							String[] listDat = resStr.split(",", 0);
							item_chack(listDat);
						}
					}else{
						itemListError("ACCESSERROR");
					}
				}
			};
			
			http.execute("start");
		}else{ 
			itemListError("NOTACCESS");
		}
	}

	/**
	 * Each entry has the form code=pay=point, and entries with a different number of parts are
	 * skipped. The All arrays keep each entry at its original index, so skipped entries leave null
	 * or zero gaps. Entries whose point is above 0 are packed at the front and counted by j. For
	 * example, A=100=5,B=200=0 gives itemList a count of 2 with both entries, and gives
	 * itemPointList a count of 1 with only A.
	 */
	private void item_chack(String[] list){
		
		boolean flag = true;
		
		int len = list.length;
		int j = 0;//カウンタ
		
		String[] itemList = new String[len];
		int[] pointList = new int[len];
		int[] payList = new int[len];
		
		String[] itemListAll = new String[len];
		int[] pointListAll = new int[len];
		int[] payListAll = new int[len];
		
		for(int i=0; i<len; i++){
			String[] chack_str = list[i].split("=", 0);
			if(chack_str.length == 3){
				if(Integer.parseInt(chack_str[2]) > 0){
					itemList[j] = chack_str[0];
					payList[j] = Integer.parseInt(chack_str[1]);
					pointList[j] = Integer.parseInt(chack_str[2]);
					
					j++;
				}
				
				itemListAll[i] = chack_str[0];
				payListAll[i] = Integer.parseInt(chack_str[1]);
				pointListAll[i] = Integer.parseInt(chack_str[2]);
			}
		}
			
		if(flag)
		{ 	
			itemList(len,itemListAll,payListAll,pointListAll);
			itemPointList(j,itemList,payList,pointList);
		}
		else
		{
			itemListError("ACCESSERROR");
		}
		
	}
	
	public abstract void itemPointList(int itemCount,String[] codeList,int[] payList,int[] pointList);
	public abstract void itemListError(String errCode);
	public abstract void itemList(int itemCount,String[] codeList,int[] payList,int[] pointList);
	
};
