package com.evmevo.dparpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, the Android host on this machine, lets its service update
 * the list, gives it a GPS fix in Munich and the camera facing south, and saves what its screen
 * shows to target/screen.png. Run: mvn -B test -Dtest=StartApp (it is not part of the test run);
 * the README tells how to run it against the list service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h360dp-land")
public class StartApp {

	@Test
	public void start() throws Exception {
		Init init = InitTest.startInit();
		// Its service updates the list after ten seconds; going to the list and back shows it.
		ListUpdateTest.runListUpdate(ListUpdateTest.startedService());
		init.findViewById(R.id.ListButton).performClick();
		init.onBackPressed();
		InitTest.locate(init);
		// Facing south, the camera raised 35 degrees towards the satellites' arc.
		InitTest.sense(init, new float[] { 8.04f, 0, -5.63f }, new float[] { -21.3f, 0, 39.3f });
		ShadowLooper.idleMainLooper();
		View screen = init.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
