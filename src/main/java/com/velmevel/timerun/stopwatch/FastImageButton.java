package com.velmevel.timerun.stopwatch;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * This class is created in order to emulate fast responding ImageButton. It is
 * ImageButton that handles its click events immediately on Touch down event
 * instead of performing onClick action only after touch release.
 */
public class FastImageButton extends ImageButton
{
	private FastClickListener _listener = null;
	private Rect _tmpRect = new Rect();

	public FastImageButton(Context context)
	{
		super(context);
	}

	public FastImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setFastClickListener(FastClickListener listener)
	{
		_listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean res = false;
		
		// A null event or no listener keeps plain ImageButton behaviour.
		if (event == null)
			res = super.onTouchEvent(event);
		else if (_listener == null)
			res = super.onTouchEvent(event);
		else
		{
			final int action = event.getAction();
			
			// Masking drops the pointer index bits so the comparison with ACTION_DOWN holds.
			final int actionCode = action & MotionEvent.ACTION_MASK; 
			
			if (actionCode == MotionEvent.ACTION_DOWN)
			{
				final int x = (int)event.getX();
				final int y = (int)event.getY();
				
				getDrawingRect(_tmpRect);
				// Only a down point inside the view's drawing rectangle counts as a fast click.
				if (_tmpRect.contains(x, y))
				{
					_listener.onFastClick(this);
				}
			}
			
			// Runs for every event, so pressed state and ordinary click handling still happen; an
			// ordinary click listener would also fire on release.
			res = super.onTouchEvent(event);
		}
		return res;
	}



	/**
	 * Interface for listening click events. 
	 */
	public interface FastClickListener
	{
		/**
		 * The method is called on fast click, ie. on Touch down event.
		 * 
		 * @param imageButton Sender client to the method 
		 */
		public void onFastClick(FastImageButton imageButton);
		
	}

}
