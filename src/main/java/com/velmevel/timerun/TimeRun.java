/*
 * Single-screen stopwatch activity: the start button starts the watch or records a lap, the stop
 * button ends the run and may add a final lap, and laps appear as text lines in a list that stays
 * scrolled to its newest entry. A full wake lock keeps the screen on from start until stop or
 * destroy. Each onStart plays a scale-in animation with a sound and starts a background thread
 * that asks a remote page whether to show a web popup, at most once every three hours. The check
 * time is kept in the activity's preferences, loaded in onCreate and saved when the popup is
 * shown.
 */
package com.velmevel.timerun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.velmevel.timerun.stopwatch.FastImageButton;
import com.velmevel.timerun.stopwatch.SoundPlayer;
import com.velmevel.timerun.stopwatch.StopWatch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TimeRun extends Activity implements FastImageButton.FastClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Three hours in milliseconds: 3*60*60*1000 = 10,800,000.
	 */
	final static long THREEHOURS = 3*60*60*1000;
	final static String POPUP_TIME = "popupTime";
	
	/**
	 * Non-null only between a start and the next stop or destroy.
	 */
	protected PowerManager.WakeLock _wakeLock = null; 
	
	/**
	 * Sound slots 0, 1 and 2 hold the start click, stop click and show-in sounds loaded in
	 * onCreate.
	 */
	private SoundPlayer _soundPlayer = null;
	/**
	 * Number the next lap line will get; reset to 1 on each fresh start and on every stop.
	 */
	private int _lapNumber = 1;
	private ArrayAdapter _lapsadapter = null;
	/**
	 * Starting at minus three hours makes the first check pass, since the wall clock is never
	 * negative.
	 */
	private long _popupTime = -THREEHOURS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_soundPlayer = new SoundPlayer(this);
		_soundPlayer.load(0, R.raw.clickstart);
		_soundPlayer.load(1, R.raw.clickstop);
		_soundPlayer.load(2, R.raw.showin);
		
		setContentView(R.layout.activity_time_run);
		// Restores the last popup check time before onStart's check reads it.
		loadPrefs();
		_lapsadapter = new ArrayAdapter<String>(this, R.layout.listitem);
		ListView list = lapsList();
		list.setAdapter(_lapsadapter);
		// With stack-from-bottom, keeps the newest lap line in view as lines are added.
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		list.setStackFromBottom(true);
		velmeVel().setOnClickListener(this);
		startBtn().setFastClickListener(this);
		stopBtn().setFastClickListener(this);
		// Cleared again in onDestroy so the view drops its reference to this activity.
		stopWatch().setActivity(this);
		lapTotalBtn().setOnCheckedChangeListener(this);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    initAnimationAndShow();
	    // Runs every time the activity becomes visible; the three-hour test in mustShowAd limits
	    // the requests.
	    popup();
	}
	
	/**
	 * Diagonal in inches from pixel counts and dpi; for example 3.0 by 5.0 inches gives
	 * sqrt(9+25), about 5.83, so false. Any error also yields false.
	 */
	public boolean isTablet() {
		boolean tablet = false;
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			tablet = (size >= 6);
		}
		catch(Throwable err) {
			
		}
		return tablet;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_time_run, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Releases any held wake lock and the sounds and detaches listeners so the stopwatch and
		// buttons stop calling back into a destroyed activity.
		screenOff();
		_soundPlayer.release();
		stopWatch().setActivity(null);
		startBtn().setFastClickListener(null);
		stopBtn().setFastClickListener(null);
		
		super.onDestroy();
	}
	
	/**
	 * Each accessor looks its view up by id on every call, which the btn==startBtn() style
	 * comparisons rely on.
	 */
	public StopWatch stopWatch() { return (StopWatch)findViewById(R.id.stopwatch); }
	public View mainView() { return findViewById(R.id.mainview); }
	public Button velmeVel() { return (Button)findViewById(R.id.finest); }
	public CheckBox lapTotalBtn() { return (CheckBox) findViewById(R.id.onoff); }
	public FastImageButton startBtn() { return (FastImageButton)findViewById(R.id.start); }
	public FastImageButton stopBtn() { return (FastImageButton)findViewById(R.id.stop); }
	public ListView lapsList() { return (ListView)findViewById(R.id.lapslist); }
	
	public void onFastClick(FastImageButton btn) {
		if (null!=btn) {
			if (btn==startBtn()) {
				StopWatch stopWatch = stopWatch();
				if (stopWatch.isRunning()) {
					String lap = stopWatch.lap();
					// For example, with _lapNumber 3 this adds "Lap 3    " plus the watch's lap
					// text, and the next lap becomes 4.
					String item = "Lap " + _lapNumber + "    " + lap;
					_lapsadapter.add(item);
					_lapNumber++;
				}
				else {
					screenOn();
					stopWatch.start();
					_lapsadapter.clear();
					_lapNumber = 1;
				}
				btn.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				clickStartSound();
			}
			else if (btn==stopBtn()) {
				// A lap count above 1 means a lap was taken, so the run ends with stopLap and its
				// result becomes the last numbered line; otherwise the watch just stops. Stop
				// pressed while already stopped clears the list.
				screenOff();
				boolean bclear = false;
				StopWatch stopWatch = stopWatch();
				if (!stopWatch.isRunning()) bclear = true;
				boolean blastLap = false;
				if (_lapNumber>1) blastLap = true;	// there was at least one lap
				if (blastLap) {
					String lap = stopWatch.stopLap();
					String item = "Lap " + _lapNumber + "    " + lap;
					_lapsadapter.add(item);
				}
				else stopWatch.stop();
				_lapNumber = 1;
				if (bclear) _lapsadapter.clear();
				btn.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				clickStopSound();
			}
		}
	}
	
	public void clickStartSound() {
		if (null!=_soundPlayer) {
			try {
				_soundPlayer.play(0, false);
			}
			catch(Throwable err) {
			}
		}
	}
	
	public void clickStopSound() {
		if (null!=_soundPlayer) {
			try {
				_soundPlayer.play(1, false);
			}
			catch(Throwable err) {
			}
		}
	}
	
	public void showSound() {
		if (null!=_soundPlayer) {
			try {
				_soundPlayer.play(2, false);
			}
			catch(Throwable err) {
			}
		}
	}
	
	/**
	 * Scales the main view from zero to full size over 350 ms, pivoted at the point given by the
	 * screen's pixel width and height, then plays the show-in sound; on any error the view is just
	 * made visible.
	 */
	private void initAnimationAndShow() {
		try {
			AnimationSet animeSet = new AnimationSet(true);
			View mainView = mainView();
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();  
			display.getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			ScaleAnimation anime = new ScaleAnimation(
							0.0f, 1.0f,
							0.0f, 1.0f,
							width, height);
			anime.setStartTime(50);
			anime.setDuration(350);
			animeSet.addAnimation(anime);
			mainView.setAnimation(animeSet);
			mainView.setVisibility(View.VISIBLE);
			mainView.startAnimation(animeSet);
			showSound();
		}
		catch(Throwable err) {
			mainView().setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only opens the site while the stopwatch is stopped, so a tap during timing does nothing.
	 */
	private void gotoVelmeVel() {
		try {
			if (!stopWatch().isRunning()) {
				Uri uri = Uri.parse("http://stopwatch-apps.example/");
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
			}
		}
		catch(Throwable err) {
			
		}
	}

	public void onClick(View view) {
		try {
			if ( (null!=view) &&  (view==velmeVel())) {
				gotoVelmeVel();
			}
		}
		catch(Throwable err) {
			
		}
	}
	
	/**
	 * Toggles whether the watch shows lap time, with haptic feedback and the start click sound.
	 */
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		try {
			if ( (null!=btn) && (btn==lapTotalBtn())) {
				StopWatch watch = stopWatch();
				watch.setShowLapTime(isChecked);
				btn.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				clickStartSound();
			}
		}
		catch(Throwable err) {
			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, handled or not, is reported as consumed.
		switch(item.getItemId()) {
			case R.id.menu_about:
				showAbout();
				break;
		}
		return true;
	}
	
	
	private void showAbout() {
		try {
			AboutDlg about = new AboutDlg(this);
			about.setTitle(R.string.abouttitle);
			about.show();
		}
		catch(Throwable err) {
			
		}
	}
	
	private void showPopup() {
		try {
			// Saving first carries the three-hour wait over to the next launch once a popup has
			// been shown.
			savePrefs();
			PopupDlg popup = new PopupDlg(this);
			popup.show();
		}
		catch(Throwable err) {
			
		}
	}

	/**
	 * Runs on a ConnectionThread; synchronized so threads from repeated onStart calls cannot both
	 * pass the time test. The stamp is set before the request, so a failed or negative answer
	 * still waits three hours, and any exception yields false.
	 */
	synchronized public boolean mustShowAd() {
		try {
			boolean mustShow = false;
			long time = System.currentTimeMillis();
			if (time-_popupTime>=THREEHOURS) {
				_popupTime = time;
				URL url = new URL("http://stopwatch-apps.example/newapps/show.html");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					mustShow = readAdStream(in);
				}
				finally {
					urlConnection.disconnect();
				}
			}
			return mustShow;
		}
		catch(Throwable err) {
			return false;
		}
	}
	
	// the popup is shown when the response starts with "show"
	private boolean readAdStream(InputStream in) throws IOException {
		boolean found = false;
		if (null!=in) {
			// Only the first four bytes are compared, so any trailing text after "show" still
			// counts.
			byte[] buffer = new byte[4];
			in.read(buffer);
			if ( (buffer[0]=='s') && (buffer[1]=='h') && (buffer[2]=='o') && (buffer[3]=='w') ) found = true;
		}
		return found;
	}
	
	public void popup() {
		try {
			// The request must not run on the UI thread, so it goes to a new thread and only the
			// dialog is posted back with runOnUiThread.
			ConnectionThread t = new ConnectionThread();
			t.start();
		}
		catch(Throwable err) {
			
		}
	}
	
	class ConnectionThread extends Thread {
		@Override
        public void run() {
			try {
				if (mustShowAd()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPopup();  
						}
					});
				}
			}
			catch(Throwable err) {
				
			}
		}
	}
	
	private void loadPrefs() {
		try {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// Falls back to -THREEHOURS when nothing is stored, matching the field's initial
			// value.
			_popupTime = settings.getLong(POPUP_TIME, -THREEHOURS);
		}
		catch(Throwable err) {
			
		}
	}
	
	private void savePrefs() {
		try {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor prefedit = settings.edit();
			prefedit.putLong(POPUP_TIME, _popupTime);
			prefedit.commit();
		}
		catch(Throwable err) {
			
		}
	}

	/**
	 * Creates and acquires a new full wake lock on each call; screenOff releases it.
	 */
	private void screenOn() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        _wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WinnerStopWatch");
        _wakeLock.acquire();
	}

	private void screenOff() {
		// Does nothing when no lock is held, so stop and onDestroy can call it at any time.
		if (null!=_wakeLock) {
			_wakeLock.release();
			_wakeLock = null;
		}
	}
}
