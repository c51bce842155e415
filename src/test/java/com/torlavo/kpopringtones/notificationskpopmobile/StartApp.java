/*
 * Opens the launcher, or the screen named by the screen system property, and records what it
 * shows, asserting nothing. It prints every shown, non-empty TextView depth-first. It then draws
 * the window's decor view into an ARGB_8888 bitmap and writes it as a PNG under target. NATIVE
 * graphics mode makes the drawing produce real pixels.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app from its launcher intent, taps the row of the screen named by -Dscreen if given,
 * prints the visible text and saves target/NAME.png:
 * mvn -q test -Dtest=StartApp [-Dscreen=Audio230335]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Device device = new Device();
		String screen = System.getProperty("screen", "");
		// An empty or unset screen property starts the launcher; otherwise the name is joined to
		// Device.PACKAGE with a dot, for example Audio230335.
		Activity activity = screen.isEmpty() ? LauncherTest.startLauncher()
				: device.open(Device.PACKAGE + "." + screen).get();
		// Pending main-looper tasks run first, so posted updates appear in both the text and the
		// image.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		printText(root);
		// createBitmap throws if the width or height is 0, so the decor view must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/" + (screen.isEmpty() ? "launcher" : screen) + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality value 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file);
	}

	private static void printText(View view) {
		// isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
		// are skipped.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
		}
	}
}
