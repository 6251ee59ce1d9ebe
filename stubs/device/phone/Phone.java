/*
 * Puts the phone's stand-ins in place for a start or a test: the contacts and SMS providers, and
 * the device facts the app checks (telephony present, a SIM ready on a network).
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;

public class Phone {

	private Phone() {
	}

	public static void install(Application app) {
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
	}
}
