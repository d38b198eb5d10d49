package com.velmevel.timerun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: builds TimeRun through its lifecycle in Robolectric and draws its window,
 * and a dialog that shows, into PNGs under target/. Run: mvn -q test -Dtest=StartTimeRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTimeRun {
	@Test
	public void start() throws Exception {
		TimeRun activity = Robolectric.buildActivity(TimeRun.class).setup().get();
		// Waits, bounded, for the popup check that onStart began, then runs what it posted.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof TimeRun.ConnectionThread) thread.join(10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		draw(activity.getWindow(), "target/timerun.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (null!=dialog && dialog.isShowing()) draw(dialog.getWindow(), "target/timerun-dialog.png");
	}
	
	private static void draw(Window window, String file) throws Exception {
		View view = window.getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("TimeRun's screen: " + file);
	}
}
