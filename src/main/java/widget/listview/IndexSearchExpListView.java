/*
 * A RelativeLayout that pairs an expandable indexed list with a filter text field and a cancel
 * button. Giving the field focus starts filter mode: the view becomes the field's text watcher,
 * the list's fast scroll is turned off, the cancel button appears and the listener gets
 * onFilterStart. Each text change is passed to a Filter, and cancel clears the text and the
 * filter, drops focus, hides the button and keyboard and reports onFilterEnd. The listener must be
 * set before the field gains or loses focus, since both paths call it without a null check.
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
import android.widget.RelativeLayout;

import com.garvitro.aapi.R;
import com.garvitro.aapi.util.general.CommonUtils;

public class IndexSearchExpListView extends RelativeLayout implements View.OnClickListener, TextWatcher,
		View.OnFocusChangeListener {

	/**
	 * Found in onFinishInflate, so every method that touches it must run after inflation finishes.
	 */
	private IndexableExpListView listView;

	private EditText txtFilter;

	private Button btnCancel;

	/**
	 * If this was never set, onTextChanged takes the adapter when it implements Filterable and
	 * keeps it for all later edits and cancels.
	 */
	private Filterable filterable;

	private IndexSearchListView.OnIndexListListner listner;

	/**
	 * False by default, so fast scroll stays off until enableFastScrolling is called. Focus loss
	 * and cancel turn fast scroll back on only while this is true.
	 */
	private boolean mEnableFastScrolling;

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

	public IndexSearchExpListView(Context context) {
		super(context);
	}

	public IndexSearchExpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexSearchExpListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must hold children with these three ids. The field is made touch-focusable
		// but starts unfocused, so filter mode begins only when the user taps it.
		listView = (IndexableExpListView) findViewById(R.id.list_view);
		txtFilter = (EditText) findViewById(R.id.txtFilter);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		txtFilter.setOnFocusChangeListener(this);
		txtFilter.setFocusableInTouchMode(true);
		txtFilter.clearFocus();
	}

	public void forceCancel() {
		// performClick reaches onClick only while this view is the button's click listener, and
		// onFocusChange sets that only while the field has focus.
		btnCancel.performClick();
	}

	public void setCancleLabel(String label) {
		btnCancel.setText(label);
	}

	public void setFilterable(Filterable filterable) {
		this.filterable = filterable;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// This runs before each edit and does not check mEnableFastScrolling.
		listView.setFastScrollEnabled(false);
	}

	public void enableFastScrolling() {
		mEnableFastScrolling = true;
		listView.setOnIndexListListner(listner);
		listView.setFastScrollEnabled(true);
	}

	public void disableFastScrolling() {
		mEnableFastScrolling = false;
		listView.setFastScrollEnabled(false);
	}

	public void setOnIndexListListner(IndexSearchListView.OnIndexListListner listner) {
		this.listner = listner;
		// When fast scrolling is off, the new listener is only stored, and enableFastScrolling
		// passes it to the list later.
		if (mEnableFastScrolling) {
			listView.setOnIndexListListner(this.listner);
			listView.setFastScrollEnabled(true);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The adapter is looked up once, on the first edit that finds no filterable, not on every
		// keystroke.
		if (filterable == null && listView.getExpandableListAdapter() instanceof Filterable) {
			filterable = (Filterable) listView.getExpandableListAdapter();
		}
		if (filterable != null) {
			// Each change filters on the whole current text, so typing "ab" filters first on "a"
			// and then on "ab".
			filterable.getFilter().filter(s);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(View v) {
		String text = CommonUtils.getString(txtFilter);
		// Removing the watcher first keeps setText("") from calling onTextChanged with an empty
		// string. The filter is reset directly with null below.
		txtFilter.removeTextChangedListener(this);
		if (!TextUtils.isEmpty(text)) {
			txtFilter.setText("");
			// The filter that typing used is the one cleared.
			if (filterable != null)
				filterable.getFilter().filter(null);
		}
		// If the field had focus, this runs onFocusChange(false) before the next line, so the
		// steps below come after it.
		txtFilter.clearFocus();
		// A view set to not focusable also stops being focusable in touch mode, so the field
		// cannot take focus again until the handler message restores it.
		txtFilter.setFocusable(false);
		if (mEnableFastScrolling) {
			listView.setFastScrollEnabled(true);
		}
		btnCancel.setVisibility(View.GONE);
		listner.onFilterEnd();
		// The message arrives about 10 ms later on this handler's thread and makes the field
		// touch-focusable again.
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

	public void removeFocus() {
		txtFilter.clearFocus();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			txtFilter.setCursorVisible(true);
			// The watcher is attached only while filtering, so text set from code while the field
			// is unfocused does not filter the list.
			txtFilter.addTextChangedListener(this);
			if (mEnableFastScrolling) {
				listView.setFastScrollEnabled(false);
			}
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(this);
			listner.onFilterStart();
		} else {
			if (mEnableFastScrolling) {
				listView.setFastScrollEnabled(true);
			}
			btnCancel.setVisibility(View.GONE);
			// Once the button is unset, cancel clicks, including forceCancel, do nothing until the
			// field is focused again.
			btnCancel.setOnClickListener(null);
			listner.onFilterEnd();
			hideKeyBoard();
		}
	}

	public IndexableExpListView getListView() {
		return listView;
	}

	public EditText getTxtFilter() {
		return txtFilter;
	}

}
