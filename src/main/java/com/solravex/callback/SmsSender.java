package com.solravex.callback;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

/**
 * Sends a text message and reports the sent result to a SmsResultListener.
 */
public class SmsSender {

	private static final String ACTION_SMS_SENT = "com.solravex.phonegps.SMS_SENT";

	private final Context context;

	public SmsSender(Context context) {
		this.context = context;
	}

	public void send(String number, String text, final SmsResultListener listener) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				context.unregisterReceiver(this);
				if (getResultCode() == Activity.RESULT_OK) {
					listener.onSuccess();
				} else {
					listener.onFailure();
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_SMS_SENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		Intent sent = new Intent(ACTION_SMS_SENT).setPackage(context.getPackageName());
		PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, sent, PendingIntent.FLAG_IMMUTABLE);
		SmsManager.getDefault().sendTextMessage(number, null, text, sentIntent, null);
	}
}
