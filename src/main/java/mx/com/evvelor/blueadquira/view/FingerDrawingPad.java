/*
 * Keeps every stroke in one Path: a touch-down starts a new subpath, moves and the lift extend it
 * with straight segments, and onDraw repaints the whole path on white each time, so strokes stay
 * until clearCanvas resets it.
 */
package mx.com.evvelor.blueadquira.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Signature pad: the finger's strokes in black on white. The hint hides while signing.
 */
public class FingerDrawingPad extends View {

	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView hintTxt;

	public FingerDrawingPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
	}

	public void setHintTxt(TextView hintTxt) {
		this.hintTxt = hintTxt;
	}

	public void clearCanvas() {
		path.reset();
		// The hint view is optional; until setHintTxt is called it is null and only the drawing
		// changes.
		if (hintTxt != null) {
			hintTxt.setVisibility(View.VISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (hintTxt != null) {
					hintTxt.setVisibility(View.GONE);
				}
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				path.lineTo(event.getX(), event.getY());
				break;
			default:
				// Other actions are not consumed; returning true for ACTION_DOWN is what makes the
				// view receive the moves that follow.
				return false;
		}
		invalidate();
		return true;
	}
}
