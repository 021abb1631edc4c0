/*
 * Wraps the app's private SharedPreferences file, named after the package, which holds the
 * purchase backup, its check flag, an ID, a notify history, a purchase-complete flag and unlocked
 * item data. Every sav method writes through the single shared editor and commits synchronously.
 * The backup consists of three parallel comma-separated lists under BACKUP, DATA and NOTIFY, which
 * savBackup extends together and savBackClear empties together.
 */
package game.kemco.billing.gplay.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class savePreData {
	private static final String UID ="KEMCO_UUID";									// uid保存先
	private static final String FLAG = "KEMCO_FALG";								// チェックファラグ保存先
	private static final String BACKUP = "KEMCO_BACKUP";							// 課金データバックアップ保存先
	private static final String DATA = "KEMCO_DAY";									// 日時バックアップ保存先
	private static final String NOTIFY = "KEMCO_NOTIFY";							// 有効期限バックアップ保存先
	private static final String OLD_NOTIFY = "KEMCO_OLDNOTIFY";						// 有効期限履歴
	private static final String BILLING_PURCHASE ="PURCHASE_DAT";					// 新規購入完了データの保存

	private static final String UNLOCKED_ITEMS = "DLDATA";							// 解除済みコンテンツID一覧
	/**
	 * A single editor created in the constructor is reused for every write.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences pref;
	public savePreData(Context context,String pac_name){
		pref = context.getSharedPreferences(pac_name, Context.MODE_PRIVATE);
		editor = pref.edit();
	}
	// uidを読み出す
	public String resUuid(){																// uidを呼び出す
		return pref.getString(UID, "");
	}
	// チェックファラグを読み出す
	public boolean resChackFlag(){															// チェックファラグ呼び出し
		return pref.getBoolean(FLAG, false);
	}
	// 課金データバックアップ保存先を読み出す
	public String resBackup(){																// 課金データ呼び出す
		return pref.getString(BACKUP, "");
	}
	// 日時バックアップ保存先を読み出す
	public String resData(){																// データを呼び出す
		return pref.getString(DATA, "");
	}
	// 有効期限バックアップ保存を読み出す
	public String resNotify(){																// 有効期限を呼び出す
		return pref.getString(NOTIFY, "");
	}
	// 有効期限履歴を読み出す
	public String resOldnotify(){														// 有効期限履歴を呼び出す
		return pref.getString(OLD_NOTIFY, "");
	}

	// 購入完了フラグを読み出す
	public boolean resPurchaseCompleteFlag(){															// 購入完了フラグを呼び出す
		return pref.getBoolean(BILLING_PURCHASE, false);
	}

	// 保存
	// 購入データが届いたとき（1回目）保存する
	public void savPurchaseCompleteFlag(boolean flag){														// 購入データが届いたとき（1回目）保存する）
		editor.putBoolean(BILLING_PURCHASE, flag);
		editor.commit();
	}

	public void savUuid(String uid){														// uidを保存する
		editor.putString(UID, uid);
		editor.commit();
	}
	public void savChackFlag(boolean flag){													// チェックファラグ保存
		editor.putBoolean(FLAG, flag);
		editor.commit();
	}
	/**
	 * Appends one entry to each list, so a BACKUP value of A=100 plus dat B becomes A=100,B; the
	 * same position in DATA and NOTIFY then belongs to that entry, and a non-null notify is also
	 * added to the history.
	 */
	public void savBackup(String dat,String day,String notify) {							// 課金データ保存する
		String saveDat =resBackup();
		if( !(saveDat.equals("")) && saveDat != null){
			saveDat += ","+dat;
		}else{
			saveDat = ""+dat;
		}
		Log.i("saveDat", "saveDat="+saveDat);

		String saveDay =resData();
		if( !(saveDay.equals("")) && saveDay != null){
			saveDay += ","+day;
		}else{
			saveDay = day;
		}
		Log.i("saveDay", "saveDay="+saveDay);

		String saveNotify =resNotify();
		if( !(saveNotify.equals("")) && saveNotify != null){
			saveNotify += ","+notify;
		}else{
			saveNotify = notify;
		}
		Log.i("saveNotify", "saveNotify="+saveNotify);

		if(notify != null){
			savNotify(notify);
		}
		editor.putString(BACKUP, saveDat);
		editor.putString(DATA, saveDay);
		editor.putString(NOTIFY, saveNotify);
		editor.commit();
	}
	public void savBackClear() {															// 課金データ、日時、有効時間データ消去
		editor.putString(BACKUP, "");
		editor.putString(DATA, "");
		editor.putString(NOTIFY, "");
		editor.commit();
	}

	// 有効期限履歴データ保存
	public void savNotify(String code) {
		String strNotify = resOldnotify();
		if( !(strNotify.equals("")) && strNotify != null){
			strNotify += ","+code;
		}else{
			strNotify = code;
		}
		// Keeps only the newest 20 history entries: with 22 entries delcnt is 2, so the two
		// leading entries and their commas are cut off the front.
		String[] codeList = strNotify.split(",");
		String nextCode = strNotify;
		int cnt = codeList.length;
		if(cnt > 20){
			// 古い履歴を削除して最新20件を残す
			int delcnt = cnt -20;
			for(int n = 0; n < delcnt ; n++){
				int p = nextCode.indexOf(",");
				nextCode = nextCode.substring(p+1);
			}
			Log.i("OLD_NOTIFY", "delcnt="+delcnt);
		}
		Log.i("OLD_NOTIFY", "strNotify="+strNotify);
		Log.i("OLD_NOTIFY", "cnt="+cnt);
		Log.i("OLD_NOTIFY", "OLD_NOTIFY="+nextCode);

		editor.putString(OLD_NOTIFY, nextCode);
		editor.commit();
	}
	// 有効期限履歴データチェック
	public boolean NotifyChack(String code) {
		boolean flag = true;																// 該当する通知コードが無い
		String strNotify = resOldnotify();
		// Matches the code as a substring anywhere in the history text, so a code contained inside
		// a longer entry also counts as found and returns false.
		if(strNotify.indexOf(code) != -1){
			flag = false;																	// 該当する通知コードある
		}
		return flag;
	}

	// 今までの解除済み全データ(TXTデータ)を呼び出す
	public String getUnlockedItems() {
		return pref.getString(UNLOCKED_ITEMS, "");
	}
	// 解除済み全データ(TXTデータ)を保存
	public void savUnlockedItems(String dat) {
		// Replaces the stored text entirely rather than appending to it.
		editor.putString(UNLOCKED_ITEMS, dat);
		editor.commit();
	}
}
