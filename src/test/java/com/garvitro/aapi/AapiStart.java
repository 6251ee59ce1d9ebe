/*
 * Starts the launcher activity under Robolectric with native graphics on a 360x640dp xhdpi screen.
 * It prints each tab caption and saves a PNG of the drawn window. Unlike the AppTest subclasses,
 * it installs Phone itself and asserts nothing.
 */
package com.garvitro.aapi;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.garvitro.aapi.activity.AapiMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import phone.Phone;

/**
 * Starts the app in its host: the launcher activity under Robolectric with the phone's stand-ins,
 * prints the tab captions and saves a screenshot to target/aapi-start.png.
 * Run: mvn -q test -Dtest=AapiStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AapiStart {

	@Test
	public void start() throws Exception {
		Phone.install(RuntimeEnvironment.getApplication());
		AapiMainActivity activity = Robolectric.buildActivity(AapiMainActivity.class).setup().get();
		// Runs work the start posted, so the tabs and views are settled before they are read and
		// drawn.
		shadowOf(Looper.getMainLooper()).idle();

		ActionBar bar = activity.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println("Tab: " + bar.getTabAt(i).getText());
		}
		View root = activity.getWindow().getDecorView();
		// The decor view has its laid-out size after setup. Under NATIVE graphics mode, draw()
		// fills the bitmap with real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/aapi-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect. The path is relative
			// to the working directory.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
