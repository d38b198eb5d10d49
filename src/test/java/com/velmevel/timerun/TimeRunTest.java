/*
 * Robolectric tests that drive TimeRun's stopwatch by touching its buttons and moving the main
 * looper's clock. Results are read back from the laps list adapter and from the texts the watch
 * draws onto a shadow canvas. The sounds come from the SoundPool, reached by reflection, and the
 * wake lock from the latest one created. Each test starts from an activity built through setup().
 */
package com.velmevel.timerun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velmevel.timerun.stopwatch.StopWatch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TimeRunTest {
	private ActivityController<TimeRun> _controller;
	private TimeRun _app;
	
	@Before
	public void open() {
		_controller = Robolectric.buildActivity(TimeRun.class).setup();
		_app = _controller.get();
		// Frames no longer move the clock by themselves, so laps read exactly the time passed.
		ShadowChoreographer.setPaused(true);
	}
	
	private void touch(View button) {
		// Only a down event is sent, with no up, and the tests rely on the button acting on the
		// press itself.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
	
	private void pass(long ms) {
		// idleFor advances the looper's virtual clock by ms and runs every message that falls due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	private List<String> laps() {
		ListAdapter adapter = _app.lapsList().getAdapter();
		List<String> laps = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) laps.add((String)adapter.getItem(i));
		return laps;
	}
	
	private ShadowSoundPool sounds() {
		// Reads the private _soundPlayer field and its _soundPool by reflection, so renaming
		// either breaks these helpers.
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(_app, "_soundPlayer"), "_soundPool");
		return shadowOf(pool);
	}
	
	private boolean played(int raw) {
		return sounds().wasResourcePlayed(raw);
	}
	
	private ShadowCanvas drawn() {
		// A fresh canvas on each call keeps the text history to this one draw.
		Canvas canvas = new Canvas();
		_app.stopWatch().draw(canvas);
		return shadowOf(canvas);
	}
	
	/** The texts the stopwatch draws, in order. */
	private String shown() {
		ShadowCanvas drawn = drawn();
		String text = "";
		// Texts join with no separator, so the trailing space in expected values comes from the
		// drawn texts themselves.
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) text += drawn.getDrawnTextEvent(i).text;
		return text;
	}
	
	private boolean wakeLockHeld() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return null!=lock && lock.isHeld();
	}
	
	@Test
	public void openingShowsTheMainViewWithItsSound() {
		assertEquals(View.VISIBLE, _app.mainView().getVisibility());
		assertTrue(((AnimationSet)shadowOf(_app.mainView()).getAnimations().get(0)).getAnimations().get(0) instanceof ScaleAnimation);
		assertTrue(played(R.raw.showin));
	}
	
	@Test
	public void startRunsTheWatchFromZero() {
		touch(_app.startBtn());
		pass(1000);
		touch(_app.startBtn());
		touch(_app.stopBtn());
		// A start after a stop begins again from zero, and the earlier lap and second are gone.
		touch(_app.startBtn());
		assertTrue(_app.stopWatch().isRunning());
		assertTrue(wakeLockHeld());
		assertEquals(0, laps().size());
		assertEquals("00m 00s 00f ", shown());
		assertTrue(played(R.raw.clickstart));
	}
	
	@Test
	public void startWhileRunningAddsLaps() {
		touch(_app.startBtn());
		pass(1500);
		touch(_app.startBtn());
		pass(62000);
		touch(_app.startBtn());
		// Each lap is the time since the previous lap: 1500 ms shows as 01s 50f, and the next
		// 62000 ms as 01m 02s 00f.
		assertEquals(List.of("Lap 1    00m 01s 50f", "Lap 2    01m 02s 00f"), laps());
	}
	
	@Test
	public void stopAddsTheLastLapAfterALap() {
		touch(_app.startBtn());
		pass(1000);
		touch(_app.startBtn());
		pass(250);
		touch(_app.stopBtn());
		assertFalse(_app.stopWatch().isRunning());
		assertFalse(wakeLockHeld());
		// A stop after a lap closes the run as one more lap, here the 250 ms since the first.
		assertEquals(List.of("Lap 1    00m 01s 00f", "Lap 2    00m 00s 25f"), laps());
		assertTrue(played(R.raw.clickstop));
		// A stopped watch does not move, so a second later it still shows the total of 1000 + 250
		// ms.
		pass(1000);
		assertEquals("00m 01s 25f ", shown());
	}
	
	@Test
	public void stopWithoutLapsAddsNone() {
		touch(_app.startBtn());
		pass(1000);
		touch(_app.stopBtn());
		assertEquals(0, laps().size());
		assertEquals("00m 01s 00f ", shown());
	}
	
	@Test
	public void secondStopResetsAndClears() {
		touch(_app.startBtn());
		pass(1000);
		touch(_app.startBtn());
		touch(_app.stopBtn());
		// The lap plus the one that stop adds make two, and a second stop then clears them and
		// zeroes the display.
		assertEquals(2, laps().size());
		touch(_app.stopBtn());
		assertEquals(0, laps().size());
		assertEquals("00m 00s 00f ", shown());
	}
	
	@Test
	public void lapSwitchShowsTimeSinceLastLap() {
		touch(_app.startBtn());
		pass(3000);
		touch(_app.startBtn());
		pass(1000);
		// Cleared so that the next check sees only the sound of the switch.
		sounds().clearPlayed();
		_app.lapTotalBtn().setChecked(true);
		// Lap mode shows the 1000 ms since the lap taken at 3000 ms, under a LAP: prefix, and
		// switching it off shows the 4000 ms total.
		assertEquals("LAP:00m 01s 00f ", shown());
		assertTrue(played(R.raw.clickstart));
		_app.lapTotalBtn().setChecked(false);
		assertEquals("00m 04s 00f ", shown());
	}
	
	@Test
	public void runningWatchRedrawsAndIsLaidOutBySize() throws Exception {
		StopWatch watch = _app.stopWatch();
		// The text size is about three fifths of the view's height, within one pixel.
		assertEquals(watch.getHeight() * 3 / 5, drawn().getDrawnTextEvent(0).paint.getTextSize(), 1);
		touch(_app.startBtn());
		pass(20);
		// Cleared after the first frame, so that only later redraws count.
		shadowOf(watch).clearWasInvalidated();
		// The 20 ms timer runs in real time and posts its redraws to the main looper.
		Thread.sleep(200);
		pass(20);
		assertTrue(shadowOf(watch).wasInvalidated());
	}
	
	@Test
	public void fromAnHourOnHoursReplaceHundredths() {
		touch(_app.startBtn());
		// 3725340 ms is 1 h 2 m 5.34 s, and the display drops hundredths for hours, while the lap
		// keeps counting minutes past 59 as 62m with 34f.
		pass(3725340);
		assertEquals("01h 02m 05s ", shown());
		touch(_app.startBtn());
		assertEquals("Lap 1    62m 05s 34f", laps().get(0));
	}
	
	@Test
	public void aboutShowsTheAboutText() throws Exception {
		Menu menu = new RoboMenu(_app);
		_app.onCreateOptionsMenu(menu);
		_app.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDlg && about.isShowing());
		assertEquals(_app.getString(R.string.abouttitle), shadowOf(about).getTitle());
		// The text is read the same way AboutDlg reads it, so the whole resource must appear
		// unchanged.
		String text = new Scanner(_app.getResources().openRawResource(R.raw.about), "UTF-8").useDelimiter("\\A").next();
		assertEquals(text, ((TextView)about.findViewById(R.id.info_text)).getText().toString());
	}
	
	@Test
	public void linkOpensTheSiteOnlyWhileStopped() {
		touch(_app.startBtn());
		_app.velmeVel().performClick();
		assertNull(shadowOf(_app).getNextStartedActivity());
		touch(_app.stopBtn());
		_app.velmeVel().performClick();
		Intent intent = shadowOf(_app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://stopwatch-apps.example/", intent.getDataString());
	}
	
	@Test
	public void tabletFromSixInches() {
		assertFalse(_app.isTablet());
		// The qualifiers apply only to activities built after this call, so a new activity is
		// needed.
		RuntimeEnvironment.setQualifiers("w1024dp-h768dp-mdpi");
		assertTrue(Robolectric.buildActivity(TimeRun.class).setup().get().isTablet());
	}
	
	@Test
	public void closingReleasesTheWakeLockAndListeners() {
		touch(_app.startBtn());
		_controller.pause().stop().destroy();
		assertFalse(wakeLockHeld());
		// After destroy the stop button's touch no longer reaches the watch, which stays running.
		touch(_app.stopBtn());
		assertTrue(_app.stopWatch().isRunning());
	}
}
