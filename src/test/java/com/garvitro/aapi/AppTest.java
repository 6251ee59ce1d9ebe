package com.garvitro.aapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garvitro.aapi.app.App;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.model.Contact;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import phone.Phone;

/**
 * Test setup: the phone's stand-ins, background tasks run at once, and the app's database.
 */
public abstract class AppTest {

	protected App app;
	protected DbInvoker db;

	@Before
	public void setUpApp() {
		app = (App) RuntimeEnvironment.getApplication();
		Phone.install(app);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = app.getDbService(1);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		T result = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return result;
	}

	protected Contact contact(String name, String number) {
		Contact c = new Contact();
		c.setContact(name);
		c.setContactNo(number);
		db.insertUpdateContact(c);
		return c;
	}
}
