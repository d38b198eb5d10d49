/*
 * Draws a running or frozen stopwatch time, centred in the view, from millisecond readings of
 * SystemClock.elapsedRealtime. start() stamps the start and lap instants and starts a background
 * Timer that ticks every 20 ms; each tick re-reads the clock while running and, if an Activity was
 * set, invalidates the view on the UI thread. lap() and stopLap() return the time since the last
 * lap as text and move the lap mark; stop() freezes the reading, and reset() zeroes everything.
 * onSizeChanged sizes the fonts and computes the column positions that drawTime relies on.
 */
package com.velmevel.timerun.stopwatch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class StopWatch extends View
{
	/**
	 * All three times are elapsedRealtime readings in ms: shown elapsed time is _displayTime minus
	 * _startTime, lap time is _displayTime minus _lapTime.
	 */
	private long _startTime = 0;
	private long _lapTime = 0;
	private long _displayTime = 0;
	private Timer _timer = null;
	private Activity _activity = null;
	private boolean _running = false;
	private TextPaint _textPaint = new TextPaint();
	private TextPaint _textPaintSmall = new TextPaint();
	private TextPaint _textPaintVSmall = new TextPaint();
	private static final String _indexText = "m ";
	private static final String _minText = "00";
	/**
	 * Sample digits used only to measure column widths in onSizeChanged.
	 */
	private static final String _otherText = "00";
	private Paint _paint = new Paint();
	private int _margins = 2;
	/**
	 * X positions of the digit columns and their unit labels; they stay 0 until the first
	 * onSizeChanged.
	 */
	private int _offset1 = 0;
	private int _offset2 = 0;
	private int _offset3 = 0;
	private int _offsetm = 0, _offsets = 0,_offsetf = 0;
	private Rect _tmpRect = new Rect();
	/**
	 * When set, drawTime shows time since the last lap under a "LAP:" label instead of time since
	 * start.
	 */
	private boolean _bLapTime = false;

	public StopWatch(Context context)
	{
		super(context);
		init();
	}

	public StopWatch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public void setActivity(Activity activity)
	{
		_activity = activity;
	}

	private void startTimer()
	{
		// Cancelling first keeps a second start() from leaving an older timer ticking too.
		stopTimer();
		_timer = new Timer(true);
		TimeWorker task = new TimeWorker();
		// No delay, 20 ms period: about 50 redraws a second, fine enough for the hundredths
		// column.
		_timer.schedule(task, 0, 20);
	}


	private void stopTimer()
	{
		if (_timer != null)
		{
			_timer.cancel();
			// Nulling the field lets stopTimer be called again without effect.
			_timer.purge();
			_timer = null;
		}
	}

	/**
	 * Stop watch starts counting from start() until stop() is called.
	 * After stop() is called reset() can be called in order to clear time.
	 */
	public void start()
	{
		// Setting all three to the same instant makes both the full and the lap reading start at
		// zero.
		_startTime = SystemClock.elapsedRealtime();
		_displayTime = _startTime;
		_lapTime = _startTime;
		_running = true;
		startTimer();
		invalidate();
	}


	/**
	 * Stop watch shows current time and is still running.
	 * Returns the time passed since the previous lap and starts a new lap.
	 */
	public synchronized String lap()
	{
		updateDisplayTime();
		invalidate();

		// Compose time string
		String time = getTimeString();
		
		// The next lap is measured from this instant.
		_lapTime = _displayTime;
		
      	invalidate();

		return time;
	}


	/**
	 * Stop watch stops.
	 * After stop() is called reset() can be called in order to clear time.
	 * If stopwatch is not running then reset() is called instead.
	 */
	public synchronized void stop()
	{
		// A stop on a stopped watch clears it, so two stops act as stop then reset.
		if (!_running)
			reset();
		else
		{
			// Takes one last clock reading so the frozen display shows the stop instant.
			updateDisplayTime();
			_running = false;
			stopTimer();
   			invalidate();
		}
	}


	/**
	 * Stop watch stops and laptime is set to current time.
	 * Returns the time passed since the previous lap, or an empty string
	 * if the stop watch was not running (it is reset then).
	 */
	public synchronized String stopLap()
	{
		String time = "";
		
		if (!_running)
			reset();
		else
		{
			updateDisplayTime();
			_running = false;
			stopTimer();

			// Compose time string
			time = getTimeString();

			// Moving the lap mark to the stop instant makes a lap display read zero afterwards.
			_lapTime = _displayTime;
			
	      	invalidate();

		}

		return time;
	}


	/**
	 * Stop watch stops running and clears time.
	 * After reset() is called stop watch is stopped and time is 0.
	 */
	public void reset()
	{
		_running = false;
		stopTimer();
		_startTime = 0;
		_displayTime = 0;
		_lapTime = 0;
		invalidate();
	}

	private void init()
	{
		_textPaint.setAntiAlias(true);
		// Placeholder sizes; onSizeChanged replaces them from the view height.
		_textPaint.setTextSize(12);
		_textPaint.setColor(0xFF301C03);

		_textPaintSmall.setAntiAlias(true);
		_textPaintSmall.setTextSize(6);
		_textPaintSmall.setColor(0xFF301C03);

		_textPaintVSmall.setAntiAlias(true);
		_textPaintVSmall.setTextSize(6);
		_textPaintVSmall.setColor(0xFF301C03);

		_paint.setAntiAlias(true);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_paint.setColor(0xFFFFAC41);

	}

	/**
	 * Runs on the Timer thread; synchronized so a tick cannot interleave with lap(), stop() or
	 * stopLap().
	 */
	protected synchronized void onTimer()
	{
		if (_running)
			updateDisplayTime();

		// Redraws even when stopped, so a frozen or reset value is repainted.
		redrawInUiThread();
	}

	private void updateDisplayTime()
	{
		_displayTime = SystemClock.elapsedRealtime();
	}


	protected void redrawInUiThread()
	{
		// Without an Activity the ticks cause no redraw.
		if (_activity != null)
		{
			_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				invalidate();
			}
		});
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawBackground(canvas);
		drawTime(canvas);
	}



	private void drawBackground(Canvas canvas)
	{
	}

	private void drawTime(Canvas canvas)
	{
        if (_running)
    		updateDisplayTime();

		long timePassed;
        if (_bLapTime)
        {
            timePassed = _displayTime - _lapTime;
            // ascent() is negative, so subtracting it puts the label's baseline 2 px plus the text
            // ascent below the top.
            float startYlap = 2-_textPaintVSmall.ascent();
            final float startXlap = _margins;
            canvas.drawText("LAP:", startXlap, startYlap, _textPaintVSmall);
            
        }
        else
        {
            timePassed = _displayTime - _startTime;
        }

        float startY = _margins-_textPaint.ascent();

		// From one hour up the layout becomes hours, minutes, seconds; e.g. 3,725,000 ms gives
		// h=1, leaving 125,000 ms = 2 min 5 s, and hundredths are dropped.
		int h = (int) (timePassed / 3600000);
        
        if (h>0)
        {
        	// Hours are there
            timePassed -= h * 3600000;
            String htext = Integer.toString(h);
            if (htext.length()<2)
            	htext = "0" + htext;
            
            canvas.drawText(htext, _offset1, startY, _textPaint);
            canvas.drawText("h ", _offsetm, startY, _textPaintSmall);
        	
            int minutes = (int) (timePassed / 60000);
	        timePassed -= minutes * 60000;
	        int seconds = (int) (timePassed / 1000);
	        timePassed -= seconds * 1000;
            String minText = Integer.toString(minutes);
            // Minutes past three digits keep only the last three, so the text fits its column.
            if (minText.length()>3)
                minText = minText.substring(minText.length()-3, minText.length());
            else if (minText.length()<2)
                minText = "0" + minText;
 

            canvas.drawText(minText, _offset2, startY, _textPaint);
            canvas.drawText(_indexText, _offsets, startY, _textPaintSmall);
            String secondsTxt = Integer.toString(seconds);
            if (secondsTxt.length()<2)
            	secondsTxt = "0" + secondsTxt;

            canvas.drawText(secondsTxt, _offset3, startY, _textPaint);
            canvas.drawText("s ", _offsetf, startY, _textPaintSmall);
        }
        else
        {
            // Under an hour, e.g. 83,456 ms gives 1 min, 23 s and 456 ms, drawn as 01 m 23 s 45 f.
            int minutes = (int) (timePassed / 60000);
            timePassed -= minutes * 60000;
            int seconds = (int) (timePassed / 1000);
            timePassed -= seconds * 1000;
            // Hundredths are truncated, not rounded.
            int f = (int) (timePassed / 10);
            String minText = Integer.toString(minutes);
            if (minText.length()>3)
                minText = minText.substring(minText.length()-3, minText.length());
            else if (minText.length()<2)
                minText = "0" + minText;

            canvas.drawText(minText, _offset1, startY, _textPaint);
            canvas.drawText(_indexText, _offsetm, startY, _textPaintSmall);

            String secondsTxt = Integer.toString(seconds);
            if (secondsTxt.length()<2)
            	secondsTxt = "0" + secondsTxt;

            canvas.drawText(secondsTxt, _offset2, startY, _textPaint);
            canvas.drawText("s ", _offsets, startY, _textPaintSmall);
            
            String fTxt = Integer.toString(f);
            if (fTxt.length()<2)
            	fTxt = "0" + fTxt;
            
            canvas.drawText(fTxt, _offset3, startY, _textPaint);
            canvas.drawText("f ", _offsetf, startY, _textPaintSmall);
        }
	}


	private String getTimeString()
	{
		// Measured from the lap mark, not from the start.
		long timePassed = (_displayTime - _lapTime);

		int minutes = (int) (timePassed / 60000);
        timePassed -= minutes * 60000;
        int seconds = (int) (timePassed / 1000);
        int f = (int) ((timePassed - seconds * 1000) / 10);
        String minText = Integer.toString(minutes);

        if (minText.length()>3)
            minText = minText.substring(minText.length()-3, minText.length());
        else if (minText.length()<2)
            minText = "0" + minText;

        String secondsTxt = Integer.toString(seconds);
        if (secondsTxt.length()<2)
        	secondsTxt = "0" + secondsTxt;

        String fTxt = Integer.toString(f);
        if (fTxt.length()<2)
        	fTxt = "0" + fTxt;

		// For 83,456 ms since the lap mark this yields "01m 23s 45f".
		String text = minText + _indexText + secondsTxt +
            "s " + fTxt + "f";
	
        return text;
	}


    /**
     * Runs on the Timer's background thread and only forwards to onTimer.
     */
    class TimeWorker extends TimerTask
    {
        @Override
        public void run()
        {
            onTimer();
        }
    }
 
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	
        // h*3/5 is integer division before conversion; h=100 gives 60, margins 20, small text
        // about 33.3, label text 20.
        float textSize = h * 3 / 5;
		_margins = (int) ((h - textSize) / 2);
		_textPaint.setTextSize(textSize);
		_textPaintSmall.setTextSize(textSize * 5 / 9);
		_textPaintVSmall.setTextSize(textSize * 3 / 9);

		_textPaintSmall.getTextBounds(_indexText, 0, _indexText.length(), _tmpRect);
		int indexWidth = _tmpRect.width();
		// One eighth of the label width is added after each digit column as spacing.
		int space = indexWidth/8;
		 
		_textPaint.getTextBounds(_minText, 0, _minText.length(), _tmpRect);
		int minWidth = _tmpRect.width()+space;

		_textPaint.getTextBounds(_otherText, 0, _otherText.length(), _tmpRect);
		int secWidth = _tmpRect.width()+space;

		// Three digit columns plus three label columns.
		int all_width = secWidth*2 + minWidth + 3*indexWidth; 
		
		// Centres the row; it goes negative when the row is wider than the view.
		_offset1 = (w - all_width) / 2;
		// Columns run left to right: digits, label, digits, label, digits, label.
		_offsetm = _offset1 + minWidth;
		_offset2 = _offsetm + indexWidth;
		_offsets = _offset2 + secWidth;
		_offset3 = _offsets + indexWidth;
		_offsetf = _offset3 + secWidth;
   	
    	invalidate();
    }


	public boolean isRunning()
	{
		return _running;
	}


	public void setShowLapTime(boolean laptime)
	{
		// Repaints only if an Activity has been set.
		_bLapTime = laptime;
        redrawInUiThread();
	}

}
