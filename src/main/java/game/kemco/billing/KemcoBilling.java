/*
 * Static store of what the game was granted, all kept in the SharedPreferences file PREF: each
 * append reads the current value, adds to it and commits synchronously. The requested shop
 * orientation lives only in memory, in a static field read by the shop's onCreate.
 */
package game.kemco.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What the game has been granted: points, this month's points and the unlocked items, kept in
 * SharedPreferences.
 */
public class KemcoBilling {
	static final String PREF = "KemcoBilling";
	static final String POINT = "POINT";
	static final String MONTHLY_POINT = "MONTHLY_POINT";
	static final String MONTH = "MONTH";
	static final String ENTITLED_ITEMS = "ENTITLED_ITEMS";

	/**
	 * UNSPECIFIED leaves the shop's orientation unchanged; any other value is applied in onCreate.
	 */
	private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public static int getOrientation() {
		return orientation;
	}

	// 課金画面の向き (ActivityInfo.SCREEN_ORIENTATION_*)
	public static void setOrientation(int requestedOrientation) {
		orientation = requestedOrientation;
	}

	public static void appendPoint(int point, Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// Negative points subtract; the int sum wraps on overflow.
		pref.edit().putInt(POINT, pref.getInt(POINT, 0) + point).commit();
	}

	// 今月の合計 (月が変わったら0から数え直す)
	public static void appendMonthlyPoint(int point, Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		String month = new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
		// With MONTH "200001" and MONTHLY_POINT 999 stored, a grant of 100 in a later month finds
		// a different month, starts from 0 and stores 100; within the same month the totals add
		// up.
		int total = month.equals(pref.getString(MONTH, "")) ? pref.getInt(MONTHLY_POINT, 0) : 0;
		pref.edit().putString(MONTH, month).putInt(MONTHLY_POINT, total + point).commit();
	}

	public static void appendEntitledItem(String[] items, Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// The stored set is copied because the set returned by getStringSet must not be modified;
		// empty codes are skipped and duplicates collapse in the set.
		Set<String> entitled = new HashSet<String>(pref.getStringSet(ENTITLED_ITEMS,
				new HashSet<String>()));
		for (String item : items)
			if (!item.equals(""))
				entitled.add(item);
		pref.edit().putStringSet(ENTITLED_ITEMS, entitled).commit();
	}
}
