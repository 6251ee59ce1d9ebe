/*
 * Stand-in for SmsManager.divideMessage, which the host lacks ("Sms is not supported"): it splits
 * the text as the platform does, through android-all's SmsMessage, and keeps Robolectric's record
 * of sent messages. Registered in robolectric.properties (shadows=).
 */
package phone;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class ShadowSmsManagerDivide extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		return SmsMessage.fragmentText(text);
	}
}
