package com.minetro.fofo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README), not a test: the server replacement on 127.0.0.1, the permissions a
 * user grants, Main under Robolectric until LaunchScreen hands over; it prints the screen that
 * shows and saves a screenshot of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver();
		AppDriver.grantAll(37.5665, 126.978);
		Main main = app.start();
		Screen screen = app.waitForScreen(Screen.topScreen().getClass());
		System.out.println("fofo started, server " + app.backend.baseUrl() + ", screen: " + screen.getClass().getSimpleName());

		View window = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File file = new File("target", "start.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getPath());
		app.stop();
	}
}
