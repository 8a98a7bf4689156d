/*
 * Places a phone call by starting an ACTION_CALL activity for the given number, returning true
 * once started, or printing the stack trace and returning false if starting throws.
 */
package oms.yb.alarm.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class TELHelp {
	public static boolean telCall(String number, Context ctx) {
		try {
			Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
			Log.i("yb", "telCall-------" + number + "------ok");
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
