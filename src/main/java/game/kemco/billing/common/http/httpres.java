/*
 * Runs a single HTTP GET or form POST on a background thread and passes the response body to the
 * dataLoad hook on the main thread. The constructor opens the connection with 10-second connect
 * and read timeouts and sets the user agent to the default WebView one. Form fields go in through
 * postData_set and must be set before execute. doInBackground calls dataLoad_start, chooses GET or
 * POST from the constructor flag, stores the body in returnStr and then disconnects, so each
 * instance serves one request. Subclasses override dataLoad_start and dataLoad to receive the
 * result.
 */
package game.kemco.billing.common.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import game.kemco.billing.HttpUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class httpres extends AsyncTask <String, Integer, Long>{
	
	private static final String TAG = "httpres";
	
	Context context;
	String url;
	boolean postFlag;
	HttpURLConnection httpConn;
	HashMap<String, String> nameValuePair;
	/**
	 * Holds the response body with line breaks removed. It is empty when the server answers 400 or
	 * above or when a GET fails, and it holds the literal IOException when a POST fails.
	 */
	public String returnStr = "";
	
	public httpres(Context context,String sUrl,boolean postflag){
		this.postFlag = postflag; 
		this.context = context;
		this.url = sUrl;
		if(this.nameValuePair == null) this.nameValuePair = new HashMap<String, String>();
		httpClient_set();
	}

	public void postData_set(String key,String dat){
		if(this.nameValuePair == null) this.nameValuePair = new HashMap<String, String>();
		this.nameValuePair.put(key,dat);
	}
	public void free_httpres(){
		cancel(true);
	}
	
	public void dataLoad_start(){} 
	public void dataLoad(String resStr){}
	
	@Override
	protected Long doInBackground(String... urls) {
		Log.i(TAG,"doInBackground");
		dataLoad_start();
		if(this.postFlag) returnStr = this.postData();
		else returnStr = this.getData();
		Log.i(TAG,"miss");
		httpClient_stop();
        return null;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		Log.i(TAG,"onPostExecute");
		// dataLoad runs after the task has finished and on the main thread, so subclasses may
		// update UI from it.
		free_httpres();	
		dataLoad(returnStr);
	}
	
	public void httpClient_set(){
		// Any earlier connection is closed before a new one is opened for the same URL.
		httpClient_stop();
		try{
			URL u = new URL(this.url);
			this.httpConn = (HttpURLConnection) u.openConnection();
		}catch(IOException e){
			e.printStackTrace();
		}
		this.httpConn.setConnectTimeout(10000);
	    this.httpConn.setReadTimeout(10000);
		WebView webview = new WebView (this.context);
	    WebSettings webSettings = webview.getSettings();
	    String ua = webSettings.getUserAgentString();
	    this.httpConn.setRequestProperty("User-Agent", ua);
	}

	public void httpClient_stop(){
		if(this.httpConn != null){
			this.httpConn.disconnect();
			this.httpConn = null;
		}
	}

	public String getData(){
		
		String sReturn = "";

		try{
			Log.i(TAG, "getData: try");

			this.httpConn.setRequestMethod("GET");
			this.httpConn.connect();

			// Only statuses below 400 are read; on a 4xx or 5xx status the body stays empty.
			if (this.httpConn.getResponseCode() < 400) {
				Log.i(TAG, "getData: access " + this.httpConn.getResponseCode());
				InputStream objStream = this.httpConn.getInputStream();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objText = new StringBuilder();
				for(;;){
					String sLine = objBuf.readLine();
					if (sLine == null) break;
					// readLine drops line terminators, so a body made of the lines a and b comes
					// back as ab.
					objText.append(sLine);
				}
				sReturn = objText.toString();
				objStream.close();
			}

		} catch (IOException e) {
			Log.d(TAG,"error: " + e);
		}
		
		return sReturn;

	}

	public String postData(){

		String sReturn = "";

		try {
			Log.i(TAG,"postData: try");

			this.httpConn.setRequestMethod("POST");

			this.httpConn.setDoOutput(true);
			this.httpConn.setDoInput(true);

			// Fields set through postData_set are encoded by HttpUtil and sent as UTF-8.
			// getOutputStream already opens the connection, so the later connect call has no
			// further effect.
			byte[] postData = HttpUtil.encodePostParam(nameValuePair).getBytes("UTF-8");

			DataOutputStream wr = new DataOutputStream(this.httpConn.getOutputStream());
			wr.write(postData);
			wr.close();

			this.httpConn.connect();
			if(this.httpConn.getResponseCode() < 400) {

				Log.i(TAG, "postData: access " + this.httpConn.getResponseCode());
				InputStream objStream = this.httpConn.getInputStream();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objText = new StringBuilder();
				for (; ; ) {
					String sLine = objBuf.readLine();
					if (sLine == null) break;
					objText.append(sLine);
				}
				sReturn = objText.toString();
				objStream.close();

			}

		}catch(IOException e){
			Log.i(TAG,"error: " + e.getMessage());
			e.printStackTrace();
			sReturn = "IOException";
		}

		return sReturn;
	}
}
