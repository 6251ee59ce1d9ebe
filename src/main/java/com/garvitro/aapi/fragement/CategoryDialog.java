/*
 * Shows an OK/Cancel dialog that asks for a category name, sets it as the group of a given SmsTmpl
 * and saves that template through the hosting activity's database service. Instances must come
 * from createInstance, since that is the only place the template is set. onStart clears the text
 * field each time the dialog appears, and onClick checks the entry and saves it when OK is
 * pressed.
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
import com.garvitro.aapi.model.SmsTmpl;
import com.garvitro.aapi.util.general.CommonUtils;

public class CategoryDialog extends SherlockDialogFragment implements
		DialogInterface.OnClickListener {

	private EditText txtLabel;
	private SmsTmpl tmpl;

	public static CategoryDialog createInstance(SmsTmpl tmpl) {
		CategoryDialog dlg = new CategoryDialog();
		dlg.tmpl = tmpl;
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps tmpl when the activity is recreated, because createInstance
		// sets it only as a field and never puts it in the arguments.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getAppContext()).inflate(
				R.layout.category_create, null);
		AlertDialog dialog = new AlertDialog.Builder(getAppContext())
				.setCancelable(true).setPositiveButton(R.string.ok, this)
				.setTitle("SMS Category")
				.setNegativeButton(R.string.cancel, this).setView(view).create();
		return dialog;
	}

	private void init() {
		// The field is looked up through the dialog, so this must run after onCreateDialog has
		// built the view, which is why onStart calls it.
		txtLabel = (EditText) getDialog().findViewById(R.id.txtCategory);
		txtLabel.setText("");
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

			String category = CommonUtils.getString(txtLabel);

			// An empty name shows a toast and returns before setGroup, so the template is neither
			// changed nor saved.
			if (TextUtils.isEmpty(category)) {
				Toast.makeText(getActivity(), "Category can not be Empty",
						Toast.LENGTH_LONG).show();
				return;
			}

			tmpl.setGroup(category);
			getAppContext().getDbService().insertUpdateTemplate(tmpl);
 
			Toast.makeText(getActivity(),
					"Message Saved To favourites!", Toast.LENGTH_LONG).show();
			dialog.dismiss();
			break;

		}

	};

}
