/*
 * Runs SMSTrigger work: the service hands each received intent to one SMSTrigger it keeps, and the
 * static helpers compute triggers for a schedule id either on the caller's thread or inside an
 * AsyncTask.
 */
package com.garvitro.aapi.activity;

import android.content.Intent;
import android.os.AsyncTask;

import com.garvitro.aapi.app.App;

public class SendSMSService extends AbstractService {

	
	SMSTrigger trigger;
	
	public SendSMSService() {
		super(SendSMSService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Created on the first intent and reused for later ones while this service instance lives.
		if (trigger == null) {
			trigger = new SMSTrigger(getMyApp());
		}

		getMyApp().log("Received Intent " + intent.getAction());
		
		trigger.onTrigger(intent);

	}

	public static void calculateTriggers(App context, Integer schId) {
		SMSTrigger t = new SMSTrigger(context);
		t.calculateTriggers(schId);
	}
	
	public static class TriggerCalc extends AsyncTask<Integer,Integer, Void> {
		App context;
		public TriggerCalc(App context) {
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			SMSTrigger t = new SMSTrigger(context);
			t.calculateTriggers(params[0]);
			return null;
		}
		
	}
	
}
