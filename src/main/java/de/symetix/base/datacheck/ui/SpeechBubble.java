/*
 * A TextView that paints a rounded bubble with a triangular pointer behind its text, and can slide
 * itself sideways to follow a value. resetDrawable rebuilds the shared path from the view size and
 * styled attributes whenever the size changes. onDraw fills that path; if a listener is set, it
 * reads the current and maximum values and, when they change, flips the pointer side past the
 * halfway point. It then sets the left margin of its RelativeLayout parameters so the pointer tip
 * sits over the matching spot on the screen width minus padding.
 */
package de.symetix.base.datacheck.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.symetix.base.datacheck.R;

public class SpeechBubble extends TextView
{
	private Paint	_backgroundPaint	= new Paint();

	private Path	_bubblePath			= new Path();
	/**
	 * A negative value means unset and selects a default in resetDrawable; for _cornerCurve and
	 * _arrowWidth that default is stored back, so it is kept on later size changes.
	 */
	private float	_cornerCurve, _arrowWidth, _arrowStartOffset, _arrowEndOffset;

	private boolean _arrowBottom		= true, _bubbleFromLeft		= false;
	
	/**
	 * _bubbleWidth and _arrowOffset are written by resetDrawable and read by onDraw; _slideMaxVal
	 * and _slideCurVal cache the listener values last applied.
	 */
	private int _bubbleWidth		= 0, _arrowOffset = 0, _slideMaxVal = 0, _slideCurVal = 0, _screenWidth = 0;

	/**
	 * Pixels per density-independent unit, used for the 10dp limits below.
	 */
	private final float SCALE		= this.getContext().getResources().getDisplayMetrics().density;

	/**
	 * The current and maximum values place the bubble along the screen width, and padding is
	 * removed from each side of that width.
	 */
	public interface OnBubbleLayoutListener
	{
		public int getMaxValue();
		public int getPadding();
		public int getCurValue();
	}
	private OnBubbleLayoutListener _onBubbleLayoutListener;

	public SpeechBubble(Context context)
	{
		super(context);
	}

	public SpeechBubble(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public SpeechBubble(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs)
	{
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.SpeechBubble);

		_backgroundPaint.setColor(styledAttributes.getColor(R.styleable.SpeechBubble_backgroundColor, 0xFFFFFFFF));
		_backgroundPaint.setAntiAlias(true);
		_backgroundPaint.setDither(true);

		// Position value 1 (the default) puts the pointer under the bubble; orientation value 0
		// (the default) makes _bubbleFromLeft true, which puts the pointer near the right edge.
		_arrowBottom = (styledAttributes.getInt(R.styleable.SpeechBubble_arrowPosition, 1) == 1);
		_bubbleFromLeft = (styledAttributes.getInt(R.styleable.SpeechBubble_bubbleOrientation, 0) == 0);
		
		_cornerCurve = styledAttributes.getDimension(R.styleable.SpeechBubble_cornerCurve, -1f);
		_arrowWidth = styledAttributes.getDimension(R.styleable.SpeechBubble_arrowWidth, -1f);
		_arrowStartOffset = styledAttributes.getDimension(R.styleable.SpeechBubble_arrowStartOffset, -1f);
		_arrowEndOffset = styledAttributes.getDimension(R.styleable.SpeechBubble_arrowEndOffset, -1f);

		styledAttributes.recycle();
		
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Screen width in pixels, the track that onDraw spreads the current value over.
		_screenWidth = display.getWidth();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		resetDrawable();
	}

	private void resetDrawable()
	{
		float speechArrowEndX, speechArrowStartX;
		float speechArrowEndY, speechArrowStartY;
		float bubbleTop, bubbleBottom;
		float secondStroke;
		
		int viewLeft = getLeft();
		int viewWidth = getRight() - viewLeft + 1;
		int viewTop = getTop();
		int viewHeight = getBottom() - viewTop;

		// The body takes 85% of the height and the pointer the rest: a 100 px tall view gets an 85
		// px body and a 15 px pointer.
		float bubbleHeight = (float) (viewHeight * 8.5) / 10;

		if (_arrowWidth < 0f)
		{
			// default: 1/10 of width (thin arrow)
			_arrowWidth = viewWidth / 10;
			
			// Default width is a tenth of the view width, capped at 10dp: 300 px at density 2
			// gives 30, cut to 20.
			if (_arrowWidth > 10*SCALE)
				_arrowWidth = 10*SCALE;
		}
		if (_cornerCurve < 0f)
		{
			// default: 1/12 of height (low corners)
			_cornerCurve = viewHeight / 12;
		}
		if (_arrowBottom)
		{
			// place arrow at left or right end of bottom line
			speechArrowStartY = bubbleHeight;
			speechArrowEndY = viewHeight;
			bubbleTop = 0;
			bubbleBottom = bubbleHeight;
		}
		else
		{
			// place arrow at left or right end of top line
			speechArrowStartY = viewHeight - bubbleHeight;
			speechArrowEndY = 0;
			bubbleTop = speechArrowStartY;
			bubbleBottom = viewHeight;
		}
		if (_arrowStartOffset < 0f)
		{
			// arrow at one of bubble's edges
			
			float arrowDistanceFromSide = viewWidth / 12f;
			
			// The pointer sits a twelfth of the width in from the side, at least 10dp: 300 px at
			// density 2 gives 25, kept because it exceeds 20.
			if (arrowDistanceFromSide < 10*SCALE)
				arrowDistanceFromSide = 10*SCALE;
				
			
			if (_bubbleFromLeft)
			{
				// arrow at right end
				speechArrowEndX = (viewWidth - arrowDistanceFromSide);
				speechArrowStartX = speechArrowEndX - _arrowWidth;
				secondStroke = (speechArrowStartX);
				// The tip is taken at the base's left corner before that corner moves right by 10%
				// of the arrow width, so the pointer leans: width 301, distance 25, arrow 20 gives
				// base 258 to 276 and tip at 256.
				speechArrowStartX += _arrowWidth*0.1f;
			}
			else
			{
				// arrow at left end
				speechArrowStartX = arrowDistanceFromSide;
				speechArrowEndX = speechArrowStartX + _arrowWidth;
				secondStroke = (speechArrowEndX);
				speechArrowEndX -= _arrowWidth*0.1f;
			}
		}
		else
		{
			// The base spans one arrow width from the given offset, and the tip sits at its left
			// end when _bubbleFromLeft, else at its right end.
			speechArrowStartX = _arrowStartOffset;
			speechArrowEndX = _arrowStartOffset + _arrowWidth;
			
			if (_bubbleFromLeft)
			{
				secondStroke = speechArrowStartX;
			}
			else
			{
				secondStroke = speechArrowEndX;
			}
		}
		// Only the base end is replaced, after the tip has been chosen.
		if (_arrowEndOffset >= 0f)
		{
			// override arrow pointer end position
			speechArrowEndX = _arrowEndOffset;
		}

		// A fresh path keeps earlier shapes from piling up.
		_bubblePath = new Path();
		_bubblePath.addRoundRect(new RectF(0, bubbleTop, viewWidth, bubbleBottom), _cornerCurve, _cornerCurve, Path.Direction.CW);

		// The triangle runs from the body edge to the tip on the outer edge and back, joining the
		// rounded rectangle in one filled path.
		_bubblePath.moveTo(speechArrowStartX, speechArrowStartY);
		_bubblePath.lineTo(secondStroke, speechArrowEndY);
		_bubblePath.lineTo(speechArrowEndX, speechArrowStartY);
		_bubblePath.close();
		
		_bubbleWidth = viewWidth;
		// onDraw subtracts this tip x so the tip lines up with the slider position.
		_arrowOffset = (int)secondStroke;
	}

	@Override
    protected void onDraw(Canvas canvas)
    {
	    canvas.drawPath(_bubblePath, _backgroundPaint);
	    
	    if(_onBubbleLayoutListener != null)
	    {
		    int maxVal = _onBubbleLayoutListener.getMaxValue();
		    int curVal = _onBubbleLayoutListener.getCurValue();
		    
		    // setLayoutParams asks for a new layout, so it is only done when the listener values
		    // change, not on every draw.
		    if(_slideMaxVal != maxVal || _slideCurVal != curVal)
		    {
		    	_slideCurVal = curVal;
		    	_slideMaxVal = maxVal;
		    	
		    	float ratio = ((curVal * 1.0f)/(maxVal*1.0f));
		    	
		    	// Past halfway the pointer moves to the right end; the path is rebuilt only when
		    	// the side flips.
		    	boolean bubbleFromLeft = (ratio > 0.5f);
		    	
		    	if(bubbleFromLeft != _bubbleFromLeft)
		    	{
		    		_bubbleFromLeft = bubbleFromLeft;
		    		resetDrawable();
		    	}
		    	
		    	int padding = _onBubbleLayoutListener.getPadding();
		    	int viewWidth = _screenWidth - padding * 2;
		    	
		    	int leftMarginBubble = _bubbleWidth;
		    	// Position in pixels, moved left by the tip x and clamped to 0 and to width minus
		    	// bubble width: width 700, value 50 of 100 gives 350; with the tip at 30 and a 200
		    	// px bubble the margin is 320.
		    	int margin = (curVal * viewWidth) / maxVal;
		    	
		    	if(margin > _arrowOffset)
		    	{
		    		if(margin > (viewWidth - (leftMarginBubble - _arrowOffset)))
		    			margin = viewWidth - leftMarginBubble;
		    		else
		    			margin = margin - _arrowOffset; 
		    	}
		    	else
		    	{
		    		margin = 0;
		    	}
		    	
			    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
			    params.setMargins(margin, 0, 0, 0);
			    setLayoutParams(params);
		    }
	    }
	    
        // The text is drawn after the background so it appears on top.
        super.onDraw(canvas);
    }
	
	public void setOnBubbleLayoutListener(OnBubbleLayoutListener bubbleLayoutListener)
	{
		_onBubbleLayoutListener = bubbleLayoutListener;
	}
}
