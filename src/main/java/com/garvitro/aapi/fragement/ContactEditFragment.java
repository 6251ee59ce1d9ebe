/*
 * Edits one Contact, which is loaded on first creation from the "contactid" argument or, when that
 * id is not positive, created new with the "contact" argument as its name. bindView copies the
 * model into the name and number fields, and bindModel copies them back. onStop runs bindModel and
 * onStart runs bindView, so edits survive a stop and start. Saving and deleting go through the
 * database service and then send a CONTACTS message through the activity. A saved contact gets a
 * QuickContactBadge whose picture is a device contact photo found by phone number, a cached image
 * or a default icon.
 */
package com.garvitro.aapi.fragement;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvitro.aapi.R;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.util.general.CommonUtils;

import java.io.File;

public class ContactEditFragment extends AbstractFragment implements
		AbstractFragment.MsgListner {
	/**
	 * Loaded from the arguments only while null, so a fragment that already holds a contact keeps
	 * its in-progress edits.
	 */
	private Contact contact;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (contact == null) {
			// A missing "contactid" gives -1, which, like 0, takes the new-contact branch.
			int id = getArguments().getInt("contactid", -1);
			if (id > 0)
				contact = getDbService().findContactById(id);
			else {
				contact = new Contact();
				contact.setContact(getArguments().getString("contact"));
			}

		}
		setHasOptionsMenu(true);
		bindView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_action, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Delete is offered only for a contact with a positive database id, so an unsaved contact
		// never shows it.
		if (contact.getId() == null || contact.getId() <= 0) {
			menu.removeItem(R.id.action_delete);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			done();
			break;
		case R.id.action_delete:
			if (contact.getId() != null && contact.getId() > 0) {
				delete(contact.getId(), contact.getContact());
				break;
			}
			// an unsaved contact falls through to the default handling
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}

	private void configureQuickContact() {
		QuickContactBadge quickContactBadge = (QuickContactBadge) getView()
				.findViewById(R.id.quickcontact);
		quickContactBadge.setMode(ContactsContract.QuickContact.MODE_SMALL);

		// The second argument asks the platform to look up the number lazily, when the badge is
		// tapped.
		quickContactBadge.assignContactFromPhone(contact.getContactNo(), true);
		addThumbnail(quickContactBadge, contact.getContactNo(),
				contact.getPhoneId());

	}

	@Override
	public void onStart() {
		super.onStart();
		// The view is rebound on every start, so it shows the model's values. onStop copies the
		// edits into the model first.
		bindView();

	}

	@Override
	public void onStop() {
		bindModel();
		super.onStop();
	}

	public void addThumbnail(QuickContactBadge badge, String phoneNumber,
			Integer phoneId) {
		// Tries each source in turn and returns at the first hit: the device contact photo, then
		// the cached file for fbId, then the default icon.
		Integer thumbnailId = fetchThumbnailId(phoneNumber);

		if (thumbnailId != null) {
			final Bitmap thumbnail = fetchThumbnail(thumbnailId);
			if (thumbnail != null) {
				badge.setImageBitmap(thumbnail);
				return;
			}
		}

		if (!TextUtils.isEmpty(contact.getFbId())) {
			try {
				File file = new File(new File(getActivity().getCacheDir(),
						"images"), contact.getFbId() + ".png");
				if (file != null && file.exists()) {
					badge.setImageURI(Uri.fromFile(file));
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		badge.setImageResource(R.drawable.com_facebook_profile_default_icon);

	}

	private static final String[] PHOTO_ID_PROJECTION = new String[] {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.PHOTO_ID, };

	private static final String[] PHOTO_BITMAP_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO, };

	private Integer fetchThumbnailId(String phoneNumber) {
		Integer thumbnailId = null;

		// The filter URI matches contacts by phone number, and sorting by display name makes the
		// first row the alphabetically first match.
		final Uri uri = Uri.withAppendedPath(
				ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		final Cursor cursor = getActivity()
				.getContentResolver()
				.query(uri,
						PHOTO_ID_PROJECTION,
						null,
						null,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
								+ " ASC");
		try {
			if (cursor.moveToFirst()) {
				final int thumbnailIdIndex = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
				// Only the first row is read; if nothing matches, thumbnailId stays null and
				// addThumbnail skips the photo lookup.
				thumbnailId = cursor.getInt(thumbnailIdIndex);
			}
		} finally {
			cursor.close();
		}
		return thumbnailId;
	}

	final Bitmap fetchThumbnail(final int thumbnailId) {
		Bitmap thumbnail = null;

		// The photo id is a row id in the Data table, and column 0 of the cursor is the PHOTO blob
		// named in the projection.
		final Uri uri = ContentUris.withAppendedId(
				ContactsContract.Data.CONTENT_URI, thumbnailId);
		final Cursor cursor = getActivity().getContentResolver().query(uri,
				PHOTO_BITMAP_PROJECTION, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				// A null blob or bytes that do not decode leave thumbnail null, which sends
				// addThumbnail on to its fallbacks.
				final byte[] thumbnailBytes = cursor.getBlob(0);
				if (thumbnailBytes != null) {
					thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0,
							thumbnailBytes.length);
				}
			}
		} finally {
			cursor.close();
		}
		return thumbnail;
	}

	private void bindView() {
		TextView txt;
		txt = ((TextView) getView().findViewById(R.id.txtContact));
		txt.setText(contact.getContact());
		txt = ((TextView) getView().findViewById(R.id.txtContactNo));
		txt.setText(contact.getContactNo());

		// Only saved contacts get the badge; for a new contact it is removed from the layout with
		// GONE.
		if (contact.getId() != null && contact.getId() > 0) {
			configureQuickContact();
		} else {
			getView().findViewById(R.id.quickcontact).setVisibility(View.GONE);
		}

	}

	private void bindModel() {
		contact.setContact(CommonUtils.getString((TextView) getView()
				.findViewById(R.id.txtContact)));
		contact.setContactNo(CommonUtils.getString((TextView) getView()
				.findViewById(R.id.txtContactNo)));
	}

	private void done() {
		getAapiActivity().hideSoftKeyboard();
		// Copies the on-screen text into the model first, so the check below tests what the user
		// typed.
		bindModel();

		// Both name and number must be non-empty; otherwise a missing-value toast is shown and
		// nothing is saved.
		if (!(TextUtils.isEmpty(contact.getContact()) || TextUtils
				.isEmpty(contact.getContactNo()))) {
			contact.setPhoneId(null);
			getDbService().insertUpdateContact(contact);
			Bundle bundle = new Bundle();
			// getId() is unboxed here, so the save must leave an id on the contact, or this
			// throws.
			bundle.putInt("contactid", contact.getId());
			getAapiActivity().sendMsg(this, MsgType.CONTACTS, bundle, true);
		} else {
			Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.missing_value), Toast.LENGTH_LONG).show();

		}

	}

	private void delete(final int contactId, String contact) {
		DialogHelper.showConfirm(
				getActivity(),
				getActivity().getResources().getString(
						R.string.remove_contact)
						+ " " + contact,
				getActivity()
						.getResources()
						.getString(
								R.string.remove_contact_and_all_events_of_this_contact),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Only the positive button deletes; any other button does nothing in
							// this listener.
							getDbService().deleteContact(contactId);

							Toast.makeText(
									getActivity(),
									getActivity().getResources().getString(
											R.string.contact_removed),
									Toast.LENGTH_SHORT).show();

							// An empty bundle is sent, so the receiver gets CONTACTS with no
							// "contactid", unlike the save path.
							getAppActivity().sendMsg(
									ContactEditFragment.this,
									MsgType.CONTACTS, new Bundle(), true);
							break;
						}
					}

				});
	}

	@Override
	protected int getResourceId() {

		return R.layout.contact_add_edit;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebinds name, number and badge after returning from another activity.
		bindView();
	}

}
