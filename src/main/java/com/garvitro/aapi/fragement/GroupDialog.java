/*
 * Shows a create-or-rename dialog for a contact group and saves the name through the activity's
 * database service. createInstance takes the ContactGroup to edit and an OnDataChange callback. A
 * group id above zero means rename, otherwise create. onStart fills the text field, and the OK
 * handler checks the name, saves it, updates the passed ContactGroup and calls refresh.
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

public class GroupDialog  extends SherlockDialogFragment implements DialogInterface.OnClickListener {

	private GroupFragment.ContactGroup group;

	private EditText txtLabel;
	
	private OnDataChange listner;
	
	/**
	 * The group and listener are plain fields, not Bundle arguments, so the setRetainInstance call
	 * in onCreate is what keeps them across configuration changes.
	 */
	public static GroupDialog createInstance(GroupFragment.ContactGroup group,OnDataChange listner){
		GroupDialog dlg=new GroupDialog();
		dlg.listner=listner;
		dlg.group=group;
		return dlg;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){		
		View view=LayoutInflater.from(getAppContext()).inflate(R.layout.group_create, null);
		AlertDialog dialog=new AlertDialog.Builder(getAppContext())
		.setTitle(group.getGroupId()>0?"Rename Group":"New Group")
		.setCancelable(true)
		.setPositiveButton(R.string.ok, this)
		.setNegativeButton(R.string.cancel,this)
		.setView(view)
		.create();
		return dialog;
	}
	
	private void init(){
		// Looked up through getDialog because the inflated view is not kept in a field; this
		// relies on super.onStart having shown the dialog first.
		txtLabel=(EditText) getDialog().findViewById(R.id.txtGroup);
		txtLabel.setText(CommonUtils.emptyIfNull(group.getGroupName()));
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		init();
	}
	
	public AbstractActivity getAppContext(){
		return (AbstractActivity) getActivity();
	} 

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			String label =CommonUtils.getString(txtLabel);
			// A blank name only shows a toast and saves nothing.
			if(TextUtils.isEmpty(label))
			{
				Toast.makeText(getActivity(), "Name can not be Empty", Toast.LENGTH_LONG).show();
				break;
			}
			group.setGroupName(label);
			// Rename: a fresh group Contact carrying the existing id and the new label is passed
			// to insertUpdateContact.
			if(group.getGroupId()>0){
				Contact c=new Contact();
				c.setGroup(true);
				c.setContact(label);
				c.setId(group.getGroupId());
				getAppContext().getDbService().insertUpdateContact(c);
			}else{
				// reuse an existing group with the same name if there is one
				Contact c=getAppContext().getDbService().findContactGroupByName(label);
				if(c==null){
					c=new Contact();
					c.setGroup(true);
					c.setContact(label);					
					getAppContext().getDbService().insertUpdateContact(c);
				}
				
				// The caller's ContactGroup is updated in place with the id and name of the stored
				// or reused Contact.
				group.setGroupId(c.getId());
				group.setGroupName(c.getContact());
				
			}
			Toast.makeText(getActivity(), "Group Saved", Toast.LENGTH_LONG).show();
			if(listner!=null){
				listner.refresh();	
			}
			break;
		default:
		
			break;
		}
	}
}
