/*
 * Starts SendSMSService whenever this receiver gets any broadcast, without checking the intent's
 * action.
 */
package com.garvitro.aapi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public  class  AapiBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SendSMSService.class));
    }
}
