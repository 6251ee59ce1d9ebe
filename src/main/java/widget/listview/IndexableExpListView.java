package widget.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * The expandable counterpart of IndexableListView, with the same letter strip.
 */
public class IndexableExpListView extends ExpandableListView {

	private IndexSearchListView.OnIndexListListner listner;

	// As last set: the platform's isFastScrollEnabled() is false for lists shorter than a few
	// screens.
	private boolean fastScroll;

	public IndexableExpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnIndexListListner(IndexSearchListView.OnIndexListListner listner) {
		this.listner = listner;
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		fastScroll = enabled;
		super.setFastScrollEnabled(enabled);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return IndexableListView.onStripTouch(this, listner, fastScroll, ev) || super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		IndexableListView.drawStrip(this, listner, fastScroll, canvas);
	}
}
