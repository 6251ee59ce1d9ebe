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

	public IndexableExpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnIndexListListner(IndexSearchListView.OnIndexListListner listner) {
		this.listner = listner;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return IndexableListView.onStripTouch(this, listner, isFastScrollEnabled(), ev) || super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		IndexableListView.drawStrip(this, listner, isFastScrollEnabled(), canvas);
	}
}
