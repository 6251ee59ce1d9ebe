/*
 * Dialog for naming an event. It shows the current label in an edit field, and on OK saves an
 * Event with the given id and the entered name, copies the name to the optional Sch, and calls the
 * optional listener's refresh. Instances come from createInstance, which sets the fields directly.
 */
package com.garvitro.aapi.fragement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.model.Event;
import com.garvitro.aapi.model.Sch;
import com.garvitro.aapi.util.general.CommonUtils;

public class EventDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener {
	private String label;
	private Integer id;
	private OnDataChange listner;
	private EditText txtLabel;
	private Sch sch;

	public static EventDialog createInstance(Sch sch, Integer id, String label, OnDataChange listner) {
		EventDialog dlg = new EventDialog();
		dlg.sch = sch;
		dlg.id = id;
		dlg.label = label;
		dlg.listner = listner;
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields are not stored in arguments, so retaining the instance is what keeps them
		// across a configuration change.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getAppContext()).inflate(R.layout.event_create, null);

		AlertDialog dialog = new AlertDialog.Builder(getAppContext()).setTitle("Event Label").setCancelable(true)
				.setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, this).setView(view).create();
		return dialog;
	}

	private void init() {
		// The edit field exists only once the dialog is shown, so this runs from onStart, and each
		// start resets the text to label.
		txtLabel = (EditText) getDialog().findViewById(R.id.txtEvent);
		txtLabel.setText(label);
	}

	@Override
	public void onStart() {
		super.onStart();
		init();
	}

	public AbstractActivity getAppContext() {
		return (AbstractActivity) getActivity();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// The entered text replaces label, so a later onStart shows it again.
			label = CommonUtils.getString(txtLabel);
			// Empty text only shows a toast, and the dialog still closes as AlertDialog buttons
			// do. Nothing is saved and the listener is not called.
			if (TextUtils.isEmpty(label)) {
				Toast.makeText(getActivity(), "Label can not be Empty", Toast.LENGTH_LONG).show();
			} else {
				Event e = new Event();
				e.setId(id);
				e.setName(label);
				getAppContext().getDbService().insertUpdateEvent(e);
				if (sch != null) {
					sch.setEventName(label);
				}
				Toast.makeText(getActivity(), "Event Name Saved!", Toast.LENGTH_LONG).show();
				if (listner != null) {
					listner.refresh();
				}
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:

			break;
		}
	}
}
