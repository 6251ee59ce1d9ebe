/*
 * Starts SendSMSService on every broadcast it receives, passing none of the received intent's
 * action or extras along.
 */
package com.garvitro.aapi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMSBroadcastReceiver extends BroadcastReceiver {

	public SMSBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		context.startService(new Intent(context, SendSMSService.class));
	}

}
