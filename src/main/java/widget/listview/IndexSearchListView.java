/*
 * A RelativeLayout that wraps a flat indexed list with a filter field and a cancel button, using
 * the same focus, filter and cancel flow as the expandable variant. The field is wired for focus
 * only in setOnIndexListListner, so filtering cannot begin until a listener is set. Typed text
 * always goes to the list adapter's Filter, which is looked up again on every edit.
 */
package widget.listview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvitro.aapi.R;
import com.garvitro.aapi.util.general.CommonUtils;

public class IndexSearchListView extends RelativeLayout implements View.OnClickListener, TextWatcher,
		View.OnFocusChangeListener {

	private IndexableListView listView;

	private EditText txtFilter;

	private Button btnCancel;

	private OnIndexListListner listner;

	/**
	 * True by default, so setting a listener also turns fast scroll on unless disableFastScrolling
	 * was called first.
	 */
	private boolean mEnableFastScrolling = true;

	// Makes the filter field touch-focusable again shortly after a cancel
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (txtFilter != null) {
				txtFilter.setFocusableInTouchMode(true);
			}
		}
	};

	public IndexSearchListView(Context context) {
		super(context);
	}

	public IndexSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexSearchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (IndexableListView) findViewById(R.id.list_view);
		txtFilter = (EditText) findViewById(R.id.txtFilter);
		btnCancel = (Button) findViewById(R.id.btnCancel);
	}

	public void setCancleLabel(String label) {
		btnCancel.setText(label);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void enableFastScrolling() {
		mEnableFastScrolling = true;
		// The listener is passed to the list here as well, so enabling fast scroll after a
		// listener is set keeps the list hooked up.
		listView.setOnIndexChangeListner(listner);
		listView.setFastScrollEnabled(true);
	}

	public void disableFastScrolling() {
		mEnableFastScrolling = false;
		listView.setFastScrollEnabled(false);
	}

	public void setOnIndexListListner(OnIndexListListner listner) {
		this.listner = listner;
		if (mEnableFastScrolling) {
			listView.setOnIndexChangeListner(this.listner);
			listView.setFastScrollEnabled(true);
		}
		// The focus is cleared before this view becomes the focus listener, so clearing it here
		// does not report onFilterEnd.
		txtFilter.clearFocus();
		txtFilter.setFocusableInTouchMode(true);
		txtFilter.setOnFocusChangeListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The list adapter must implement Filterable, or the cast throws. Because the cast runs on
		// every change, a new adapter takes effect at once.
		Filterable filter = (Filterable) listView.getAdapter();
		filter.getFilter().filter(s);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public void reset() {
		// The button is visible only while the field has focus, which is also the only time it has
		// this click listener.
		if (btnCancel.getVisibility() == View.VISIBLE) {
			btnCancel.performClick();
		}
	}

	@Override
	public void onClick(View v) {
		String text = CommonUtils.getString(txtFilter);
		txtFilter.removeTextChangedListener(this);
		if (!TextUtils.isEmpty(text)) {
			txtFilter.setText("");
			Filterable filter = (Filterable) listView.getAdapter();
			// A null constraint asks the adapter's Filter to reset to its unfiltered results.
			filter.getFilter().filter(null);
		}
		txtFilter.clearFocus();
		txtFilter.setFocusable(false);
		if (mEnableFastScrolling) {
			listView.setFastScrollEnabled(true);
		}
		btnCancel.setVisibility(View.GONE);
		listner.onFilterEnd();
		// setFocusable(false) above also turned off touch focus, and this message turns it back on
		// about 10 ms later.
		mHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + 10);
		hideKeyBoard();
	}

	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) txtFilter.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(txtFilter.getWindowToken(), 0);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			txtFilter.setCursorVisible(true);
			txtFilter.addTextChangedListener(this);
			// Fast scroll goes off on focus no matter what the flag says, but only comes back on
			// when the flag is true.
			listView.setFastScrollEnabled(false);
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(this);
			listner.onFilterStart();
		} else {
			if (mEnableFastScrolling) {
				listView.setFastScrollEnabled(true);
			}
			btnCancel.setVisibility(View.GONE);
			btnCancel.setOnClickListener(null);
			listner.onFilterEnd();
			hideKeyBoard();
		}
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * Receives the start and end of filter mode from the focus and cancel handling in this class.
	 * onIndexSelect and getSections are not called in this file.
	 */
	public interface OnIndexListListner {

		void onFilterStart();

		void onFilterEnd();

		void onIndexSelect(int position);

		String[] getSections();

	}

}
