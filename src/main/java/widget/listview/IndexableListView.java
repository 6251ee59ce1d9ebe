package widget.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView with a letter strip on its right edge while fast scrolling is on. Touching a letter
 * hands its section to the listener's onIndexSelect.
 */
public class IndexableListView extends ListView {

	private IndexSearchListView.OnIndexListListner listner;

	// As last set: the platform's isFastScrollEnabled() is false for lists shorter than a few
	// screens.
	private boolean fastScroll;

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnIndexChangeListner(IndexSearchListView.OnIndexListListner listner) {
		this.listner = listner;
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		fastScroll = enabled;
		super.setFastScrollEnabled(enabled);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return onStripTouch(this, listner, fastScroll, ev) || super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		drawStrip(this, listner, fastScroll, canvas);
	}

	private static int stripWidth(View view) {
		return (int) (24 * view.getResources().getDisplayMetrics().density);
	}

	/**
	 * True when the touch fell on the strip and was turned into a section.
	 */
	static boolean onStripTouch(View view, IndexSearchListView.OnIndexListListner listner, boolean enabled,
			MotionEvent ev) {
		String[] sections = listner == null ? null : listner.getSections();
		if (!enabled || sections == null || sections.length == 0 || view.getHeight() == 0
				|| ev.getX() < view.getWidth() - stripWidth(view))
			return false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
			int section = (int) (ev.getY() * sections.length / view.getHeight());
			listner.onIndexSelect(Math.max(0, Math.min(section, sections.length - 1)));
		}
		return true;
	}

	static void drawStrip(View view, IndexSearchListView.OnIndexListListner listner, boolean enabled, Canvas canvas) {
		String[] sections = listner == null ? null : listner.getSections();
		if (!enabled || sections == null || sections.length == 0)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		float step = (float) view.getHeight() / sections.length;
		paint.setTextSize(Math.min(step * 0.8f, 12 * view.getResources().getDisplayMetrics().density));
		float x = view.getWidth() - stripWidth(view) / 2f;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(sections[i], x, step * (i + 1) - step * 0.2f, paint);
		}
	}
}
