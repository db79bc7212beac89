/*
 * Draws a filled background circle, then wedges whose sizes are fractions of a full turn, laid end
 * to end from a start offset. Callers set fractions, colour strings and offset, and these are used
 * on the view's next draw.
 */
package de.symetix.base.datacheck.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.symetix.base.datacheck.R;

public class PieChart extends View {

	private float[] mPieces;
	private String[] mPieceColors;
	private float mOffset;

	public PieChart( Context context ) {
		super(context);

		mOffset = 0;
	}

	public PieChart( Context context, AttributeSet attrs ) {
		super(context, attrs);

		mOffset = 0;
	}

	public PieChart( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);

		mOffset = 0;
	}


	public void setPiece(float piece ) {
		setPieces(new float[]{ piece });
	}

	public void setPieces(float[] pieces ) {
		mPieces = pieces;
	}

	public void setPieceColor(String pieceColor ) {
		setPieceColors(new String[]{ pieceColor });
	}

	public void setPieceColors(String[] pieceColors ) {
		mPieceColors = pieceColors;
	}

	public void setOffset( float offset ) {
		mOffset = offset;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		paint.setStyle( Paint.Style.FILL_AND_STROKE );
		paint.setColor(getResources().getColor(R.color.apps_pie_background));
		paint.setStrokeWidth(0.5f);

		// The oval fills the view's own bounds, so a non-square view draws an ellipse.
		RectF rect = new RectF( 0, 0, getRight() - getLeft(), getBottom() - getTop() );

		canvas.drawOval( rect, paint );

		int color = getResources().getColor(R.color.apps_default_color);

		float usedArea = mOffset;

		if ( mPieces != null ) {
			int count = 0;

			for ( float piece : mPieces ) {
				// Pieces beyond the colour array reuse the last parsed colour, or the default
				// colour if none was parsed.
				if( mPieceColors.length > count ) {
					color = Color.parseColor( mPieceColors[ count ] );
				}

				// Fraction to degrees: 0.25 gives a 90 degree wedge starting where the previous
				// one ended.
				float usePiece = piece * 360;

				paint.setColor( color );

				canvas.drawArc( rect, usedArea, usePiece, true, paint );

				usedArea += usePiece;

				count++;
			}
		} else {
			paint.setColor( color );
			// With no pieces set, draws a one-degree wedge at 0 in the default colour.
			canvas.drawArc( rect, 0, 1, true, paint );
		}
	}
}
