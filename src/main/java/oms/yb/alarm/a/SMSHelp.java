/*
 * Sends one text message and reports whether the send request raised an error.
 */
package oms.yb.alarm.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsManager;
import android.util.Log;

public class SMSHelp {
	public static boolean sendSMS(String number, String msg, Context ctx) {
		SmsManager sm = SmsManager.getDefault();
		try {
			// True means the request was handed to SmsManager without throwing, not that it was
			// delivered.
			PendingIntent p = PendingIntent.getBroadcast(ctx, 0, new Intent(), 0);
			sm.sendTextMessage(number, null, msg, p, null);
			Log.i("yb", "sendSMS-------" + number+"------ok");
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
