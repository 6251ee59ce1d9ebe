/*
 * Asks for a phone number for a contact and saves it. createInstance sets the contact and listener
 * on fields and writes the contact data into the arguments, and onCreateDialog rebuilds the
 * contact from them when the field is empty. The dialog itself is a Save/Cancel alert titled with
 * the contact name over the contact_create layout. Save reads txtNumber, rejects an empty value
 * with a toast, and otherwise sets the number, inserts or updates the contact through the
 * activity's DbInvoker and calls the listener's refresh.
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
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

public class ContactNumberDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener {
    private OnDataChange listner;
    private Contact contact;

    /**
     * contact and listner are set on fields, and the instance is retained. The contact's id, name
     * and Facebook id also go into the arguments, from which a restored instance rebuilds it.
     */
    public static ContactNumberDialog createInstance(final Contact contact, final OnDataChange listner) {
        final ContactNumberDialog dlg = new ContactNumberDialog();
        dlg.contact = contact;
        dlg.listner = listner;
        final Bundle args = new Bundle();
        if (contact.getId() != null)
            args.putInt("id", contact.getId());
        args.putString("contact", contact.getContact());
        args.putString("uid", contact.getFbId());
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the contact and listener fields across configuration
        // changes; the listener is not stored in the arguments.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // contact is null only for a non-retained, recreated instance; listner is then also null,
        // so saving skips the refresh.
        if (contact == null) {
            contact = new Contact();
            // The id is optional because createInstance stores it only when non-null, so a contact
            // without one is saved as new.
            if (getArguments().containsKey("id"))
                contact.setId(getArguments().getInt("id"));
            contact.setContact(getArguments().getString("contact"));
            contact.setFbId(getArguments().getString("uid"));
        }
        final View view = LayoutInflater.from(getAppContext()).inflate(R.layout.contact_create, null);

        final AlertDialog dialog = new AlertDialog.Builder(getAppContext())
                .setTitle(contact.getContact()).setCancelable(true)
                .setPositiveButton(R.string.save, this)
                .setNegativeButton(R.string.cancel, this).setView(view).create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public AbstractActivity getAppContext() {
        return (AbstractActivity) getActivity();
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The number field is looked up in the shown dialog at click time.
                final EditText txt = (EditText) getDialog().findViewById(R.id.txtNumber);
                final String no = CommonUtils.getString(txt);
                // An empty or null number shows a toast and saves nothing.
                if (TextUtils.isEmpty(no)) {
                    Toast.makeText(getActivity(), "Number can not be Empty", Toast.LENGTH_LONG).show();
                } else {
                    contact.setContactNo(no);
                    getAppContext().getDbService().insertUpdateContact(contact);
                    Toast.makeText(getActivity(), "Contact Saved!", Toast.LENGTH_LONG).show();
                    // listner can be null when the dialog was rebuilt from its arguments.
                    if (listner != null) {
                        listner.refresh();
                    }
                }
                break;
            default:
                break;
        }
    }
}
