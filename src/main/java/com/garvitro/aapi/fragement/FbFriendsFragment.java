/*
 * Loads the signed-in user's Facebook friends and their birthdays with an FQL request. It shows
 * them in an indexed, searchable list, sorted by next birthday, and turns a tap into scheduling a
 * yearly reminder. onActivityCreated builds the adapter and list, then load runs BirthTask, whose
 * parsed FbUser list returns through onComplete or onException. A tap links the friend to a local
 * contact and opens the schedule screen, or opens the contact picker when no contact matches; the
 * picker's result comes back through onActivityResult and reuses the selected field. FBAdapter
 * renders rows and fetches profile pictures asynchronously, keeping PNG copies in the app cache
 * directory.
 */
package com.garvitro.aapi.fragement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.garvitro.aapi.R;
import com.garvitro.aapi.activity.AbstractActivity;
import com.garvitro.aapi.activity.ContactPickerActivity;
import com.garvitro.aapi.activity.FBFriendsActivity;
import com.garvitro.aapi.activity.SMSTrigger;
import com.garvitro.aapi.activity.SchActivity;
import com.garvitro.aapi.db.invoker.DbInvoker;
import com.garvitro.aapi.exception.FunctionalException;
import com.garvitro.aapi.model.Contact;
import com.garvitro.aapi.model.TriggerType;
import com.garvitro.aapi.util.general.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.listview.IndexAdapter;
import widget.listview.IndexSearchListView;
import widget.listview.SideSelector;

/**
 * Acts as the list's click listener, BirthTask's result handler and the index list's listener, so
 * all three kinds of callback land on this fragment.
 */
public class FbFriendsFragment extends AbstractFragment implements AdapterView.OnItemClickListener,
		AbstractTask.Result<List<FbFriendsFragment.FbUser>>, IndexSearchListView.OnIndexListListner {

	protected ListView					lstView;
	protected FBAdapter					mAdapter;
	/**
	 * Friend last tapped; onActivityResult needs it after the contact picker returns a contact id,
	 * to open the schedule screen for that friend.
	 */
	private FbUser						selected;

	public Session getSession() {
		return Session.getActiveSession();
	}

	@Override
	protected int getResourceId() {
		return R.layout.fb_friend_list;
	}

	protected FBAdapter createAdapter() {
		return new FBAdapter(getActivity(), R.layout.fb_list_row, new ArrayList<FbUser>());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = createAdapter();
		// The ListView lives inside IndexSearchListView, which reports index taps and filter start
		// and end to this fragment.
		IndexSearchListView indexLstView = ((IndexSearchListView) getView().findViewById(R.id.lstContainer));
		lstView = indexLstView.getListView();
		lstView.setAdapter(mAdapter);
		indexLstView.setOnIndexListListner(this);
		indexLstView.disableFastScrolling();
		lstView.setOnItemClickListener(this);
		registerForContextMenu(lstView);
		// Loading starts only after the adapter is attached, because onComplete fills mAdapter.
		load();
	}

	/**
	 * The action bar is hidden while the list is being filtered and shown again in onFilterEnd.
	 */
	@Override
	public void onFilterStart() {
		getSherlockActivity().getSupportActionBar().hide();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add("Assign Contact Number");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Clearing selected means a contact chosen from this context menu does not go on to open
		// the schedule screen in onActivityResult.
		selected = null;
		AdapterView.AdapterContextMenuInfo menuContext = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		FbUser user = mAdapter.getItem(menuContext.position);
		openContactActivity(user);
		return true;
	}

	@Override
	public void onFilterEnd() {
		getSherlockActivity().getSupportActionBar().show();
	}

	@Override
	public void onIndexSelect(int index) {
		if (mAdapter != null) {
			// getPositionForSection maps the tapped section index, taken from getSections, to the
			// first list position for that section.
			lstView.setSelection(mAdapter.getPositionForSection(index));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fb_action, menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_logout:
			Session session = Session.getActiveSession();
			if (session != null) {
				// Logout drops the cached token and closes the host activity; with no active
				// session only the default handling runs.
				session.closeAndClearTokenInformation();
				getActivity().finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Instance method that ignores this object and returns a new fragment with an empty argument
	 * bundle.
	 */
	public FbFriendsFragment newInstance() {
		Bundle bundle = new Bundle();
		FbFriendsFragment fragment = new FbFriendsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	public void load() {
		new BirthTask(getAapiActivity(), this).execute(getSession());
	}

	/**
	 * Builds one FbUser per element of the response's "data" array, in response order; a missing
	 * key or malformed entry raises JSONException, which becomes a FunctionalException and fails
	 * the whole load.
	 */
	protected List<FbUser> parseJsonResponse(GraphObject graphObject) throws FunctionalException {
		List<FbUser> users = new ArrayList<FbUser>();
		try {
			JSONObject result = graphObject.getInnerJSONObject();
			JSONArray remoteList = result.getJSONArray("data");
			for (int i = 0; i < remoteList.length(); i++) {
				JSONObject remoteUser = remoteList.getJSONObject(i);
				FbUser user = new FbUser();
				user.setUserName(remoteUser.getString("name"));
				String birthDay = remoteUser.getString("birthday");
				// org.json's getString returns the text "null" for a JSON null, so that text is
				// filtered out too and birthDay stays null.
				if (birthDay != null && !birthDay.equalsIgnoreCase("null")) {
					user.setBirthDay(birthDay);
				}
				user.setUid(remoteUser.getString("uid"));
				user.setPictureUrl(remoteUser.getString("pic_square"));
				String day = remoteUser.getString("birthday_date");
				if (day != null) {
					// Split as month/day with an optional year: "03/15" gives month index 2,
					// because Calendar months start at 0, day 15 and the current year, while
					// "03/15/1990" also sets 1990. A value with no slash leaves birthDate unset.
					// The time of day stays that of parsing.
					String[] tockens = day.split("/");
					if (tockens.length > 1) {
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.MONTH, Integer.parseInt(tockens[0]) - 1);
						cal.set(Calendar.DATE, Integer.parseInt(tockens[1]));
						if (tockens.length > 2) {
							cal.set(Calendar.YEAR, Integer.parseInt(tockens[2]));
						}
						user.setBirthDate(cal.getTime());
						// The reference time is today at 00:01, passed with the birth date and the
						// yearly trigger type to SMSTrigger.nextOccurance; the result drives the
						// sort order and the gap text in each row.
						if (user.getBirthDate() != null) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, 0);
							calendar.set(Calendar.MINUTE, 1);
							user.setNextOccurance(SMSTrigger.nextOccurance(TriggerType.YRLY, null, user
									.getBirthDate(), calendar.getTime(), null, null));
						}
					}
				}
				users.add(user);
			}
			return users;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new FunctionalException("Problem Converting Data");
		}
	}

	/**
	 * Background work behind load: runs the friends-and-birthdays FQL query on the session passed
	 * to execute and hands the parsed list to the fragment's Result callbacks.
	 */
	class BirthTask extends AbstractTask<Session, List<FbUser>> {
		protected BirthTask(AbstractActivity context, AbstractTask.Result<List<FbUser>> resultHandler) {
			super(context, resultHandler);
		}

		@Override
		protected List<FbUser> executeTask(DbInvoker service, Session... params) throws FunctionalException {
			Session session = params[0];
			// A missing or closed session fails the task, which ends in onException closing the
			// activity.
			if (session == null || !session.isOpened()) {
				throw new FunctionalException("User not loged in");
			}
			String fqlQuery = "SELECT uid, name, birthday, birthday_date , pic_square  FROM user"
					+ " WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
			Bundle args = new Bundle();
			args.putString("q", fqlQuery);
			Request request = new Request(session, "/fql", args, HttpMethod.GET);
			// executeAndWait blocks until the response arrives.
			Response response = Request.executeAndWait(request);
			GraphObject graphObject = response.getGraphObject();
			// A response with no graph object is reported as a FunctionalException instead of
			// being parsed.
			if (graphObject == null) {
				throw new FunctionalException("Unable to complete request. Please try later");
			}
			// Goes through the fragment's parseJsonResponse, so a subclass overriding it changes
			// how this task's results are built.
			return FbFriendsFragment.this.parseJsonResponse(graphObject);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Kept in selected because the contact-picker path finishes later in onActivityResult.
		selected = (FbUser) parent.getItemAtPosition(position);
		onFriendSelect(selected);
	}

	/**
	 * Matches the friend to a local contact in three steps: first by stored Facebook id, then by
	 * name, in which case the id is saved onto the contact so the next tap matches on the first
	 * step, and if both fail the user picks a contact.
	 */
	private void onFriendSelect(FbUser selected) {
		Contact contact = getDbService().findContactByFbId(selected.getUid());
		if (contact != null) {
			openEventActivity(contact.getId(), selected);
		} else {
			contact = getDbService().findContactByName(selected.getUserName());
			if (contact != null) {
				contact.setFbId(selected.getUid());
				getDbService().insertUpdateContact(contact);
				openEventActivity(contact.getId(), selected);
			} else {
				openContactActivity(selected);
			}
		}
	}

	/**
	 * Started on the host activity with request code CONTACT_ACTIVITY, the code onActivityResult
	 * handles; the picker receives the friend's uid and name.
	 */
	private void openContactActivity(FbUser user) {
		Intent intent = new Intent(getActivity(), ContactPickerActivity.class);
		intent.putExtra("uid", user.getUid());
		intent.putExtra("contact", user.getUserName());
		getActivity().startActivityForResult(intent, FBFriendsActivity.CONTACT_ACTIVITY);
	}

	/**
	 * Opens the schedule screen for a yearly trigger on the given contact. With a known birth date
	 * it also pre-fills the date, a "BirthDay" event name and 09:00 today as the time; without one
	 * only the ids and trigger type are sent.
	 */
	private void openEventActivity(Integer contactId, FbUser user) {
		Intent intent = new Intent(getActivity(), SchActivity.class);
		intent.putExtra("uid", user.getUid());
		intent.putExtra("contactid", contactId);
		intent.putExtra("trgTypeId", TriggerType.YRLY.getId());
		intent.putExtra("noReminder", false);
		if (user.getBirthDate() != null) {
			intent.putExtra("date", CommonUtils.format(user.getBirthDate()));
			intent.putExtra("eventName", "BirthDay");
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 9);
			cal.set(Calendar.MINUTE, 0);
			intent.putExtra("time1", CommonUtils.formatTime(cal.getTime()));
		}
		getActivity().startActivityForResult(intent, FBFriendsActivity.EVENT_ACTIVITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; a cancelled picker or schedule screen leaves the
		// list unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case FBFriendsActivity.EVENT_ACTIVITY:
				// After a schedule is saved, the first friend with the returned uid is removed
				// from the list; an unknown uid changes nothing.
				String id = data.getStringExtra("uid");
				if (id != null && mAdapter != null) {
					for (int i = 0; i < mAdapter.getCount(); i++) {
						FbUser user = mAdapter.getItem(i);
						if (user.getUid().equals(id)) {
							mAdapter.remove(user);
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
				break;
			case FBFriendsActivity.CONTACT_ACTIVITY:
				// The picked contact id is paired with the friend tapped earlier to open the
				// schedule screen.
				Integer cid = data.getIntExtra("contactid", -1);
				if (cid != null && selected != null) {
					openEventActivity(cid, selected);
				}
				break;
			}
		}
	}

	@Override
	public void onComplete(List<FbUser> objects) {
		// Replaces the list contents. The incoming list is sorted in place, soonest next
		// occurrence first and friends without one last, before being added through VersionHelper.
		mAdapter.clear();
		Collections.sort(objects);
		VersionHelper.addAll(mAdapter, objects);
		((TextView) getView().findViewById(R.id.txtTitle)).setVisibility(View.VISIBLE);
		// The title tells the user to tap a friend, or reports that nothing was found when the
		// list is empty.
		if (mAdapter.getCount() > 0) {
			((TextView) getView().findViewById(R.id.txtTitle)).setText("Friends Birthday. Tap to create Schedule");
		} else {
			((TextView) getView().findViewById(R.id.txtTitle)).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.txtTitle)).setText("Sorry ! No Record found");
		}
	}

	@Override
	public void onException(Throwable t) {
		// Any task failure shows its message and closes the host activity.
		DialogHelper.showError(getActivity(), "Error", t.getMessage());
		getActivity().finish();
	}

	@Override
	public String[] getSections() {
		// The side index offers the SideSelector alphabet as sections.
		return SideSelector.ALPHABETS;
	}

	/**
	 * Row adapter showing name, birthday text with the gap to the next occurrence, and a profile
	 * picture. A picture comes from the in-memory cache, or from a saved PNG while a new download
	 * runs and is written back to disk.
	 */
	public static class FBAdapter extends IndexAdapter<FbUser> {
		LayoutInflater		mInflater;
		int					resourceId;
		private final File	imageDir;

		public FBAdapter(Context context, int textViewResourceId, List<FbUser> objects) {
			super(context, textViewResourceId, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resourceId = textViewResourceId;
			File cache = context.getCacheDir();
			// Picture files are named after the friend's uid plus ".png" in this folder, which
			// getView reads and storeImage writes.
			imageDir = new File(cache, "images");
			if (!imageDir.exists()) {
				imageDir.mkdir();
			}
		}

		/**
		 * Requests in flight keyed by friend uid; an entry is removed when its response arrives.
		 */
		private final Map<String, ImageRequest>	pendingRequests					= new HashMap<String, ImageRequest>();
		/**
		 * Responses kept in memory by uid, filled only for requests made without an ImageView,
		 * held to MAX_PREFETCHED_PICTURES entries.
		 */
		private final Map<String, ImageResponse>	prefetchedPictureCache			= new HashMap<String, ImageResponse>();
		private static final int					MAX_PREFETCHED_PICTURES			= 20;
		/**
		 * Eviction order for the memory cache: when it is full, the id at index 0 is dropped from
		 * this list and from the cache.
		 */
		private final ArrayList<String>				prefetchedProfilePictureIds	= new ArrayList<String>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled, so the text, the image and the image tag are set again on every
			// call.
			if (view == null) {
				view = mInflater.inflate(resourceId, parent, false);
			}
			FbUser user = getItem(position);
			final String id = user.getUid();
			((TextView) view.findViewById(R.id.com_facebook_picker_title)).setText(user.getUserName());
			// Subtitle is the birthday text, followed by two spaces and the gap text when that
			// text is not empty.
			String txt = CommonUtils.emptyIfNull(user.getBirthDay());
			if (user.getNextOccurance() != null) {
				String gapTxt = CommonUtils.getGapText(user.getNextOccurance());
				if (!StringUtils.isEmpty(gapTxt)) {
					txt += "  " + gapTxt;
				}
			}
			((TextView) view.findViewById(R.id.picker_subtitle)).setText(txt);

			final ImageView imageView = (ImageView) view.findViewById(R.id.com_facebook_picker_image);
			// On a memory hit the bitmap is shown at once and no download is made.
			if (prefetchedPictureCache.containsKey(id)) {
				ImageResponse response = prefetchedPictureCache.get(id);
				imageView.setImageBitmap(response.getBitmap());
				imageView.setTag(response.getRequest().getImageUrl());
			} else {
				try {
					// Otherwise a saved file, if present, is shown while the download runs; a
					// failure reading it is only printed.
					File picture = new File(imageDir, id + ".png");
					if (picture.exists()) {
						imageView.setImageURI(Uri.fromFile(picture));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A missing or malformed picture URL makes toUrl return null, and
				// downloadProfilePicture then does nothing.
				downloadProfilePicture(parent.getContext(), id, toUrl(user.getPictureUrl()), imageView);
			}
			return view;
		}

		/**
		 * MalformedURLException is swallowed, so a bad URL and a missing one both give null.
		 */
		protected URL toUrl(String url) {
			if (url != null) {
				try {
					return new URL(url);
				} catch (MalformedURLException e) {
				}
			}
			return null;
		}

		/**
		 * Starts a fetch unless the view's tag already equals this picture's URL, which
		 * processImageResponse sets after showing a downloaded bitmap. The tag is set to the uid
		 * first, so a response arriving after the view was reused for another friend is not shown
		 * in it. A null imageView marks a prefetch whose bitmap goes to the memory cache.
		 */
		private void downloadProfilePicture(Context context, final String profileId, URL pictureURL,
				final ImageView imageView) {
			if (pictureURL != null) {
				boolean cancelPendingRequest = (imageView == null);
				if (cancelPendingRequest || !pictureURL.equals(imageView.getTag())) {
					if (!cancelPendingRequest) {
						imageView.setTag(profileId);
					}
					ImageRequest.Builder builder = new ImageRequest.Builder(context.getApplicationContext(), pictureURL)
							.setCallerTag(this).setCallback(new ImageRequest.Callback() {
								@Override
								public void onCompleted(ImageResponse response) {
									processImageResponse(response, profileId, imageView);
								}
							});
					ImageRequest newRequest = builder.build();
					pendingRequests.put(profileId, newRequest);
					ImageDownloader.downloadAsync(newRequest);
				}
			}
		}

		/**
		 * With no error, a prefetch stores the bitmap in memory and on disk, and a view-bound
		 * response is shown only if the view's tag still holds this uid, after which the tag
		 * becomes the URL. In both cases the bitmap is then written to the images folder.
		 */
		final void processImageResponse(ImageResponse response, String graphObjectId, ImageView imageView) {
			pendingRequests.remove(graphObjectId);
			if (response.getError() == null) {
				if (imageView == null) {
					if (response.getBitmap() != null) {
						if (prefetchedPictureCache.size() >= MAX_PREFETCHED_PICTURES) {
							String oldestId = prefetchedProfilePictureIds.remove(0);
							prefetchedPictureCache.remove(oldestId);
						}
						prefetchedPictureCache.put(graphObjectId, response);
						if (response != null && response.getRequest() != null && response.getRequest().getContext() != null) {
							storeImage(response.getRequest().getContext(), graphObjectId, response.getBitmap());
						}
					}
				} else if (imageView != null && graphObjectId.equals(imageView.getTag())) {
					Exception error = response.getError();
					Bitmap bitmap = response.getBitmap();
					if (error == null && bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageView.setTag(response.getRequest().getImageUrl());
					}
				}
				storeImage(getContext(), graphObjectId, response.getBitmap());
			}
		}

		/**
		 * Writes the bitmap as the uid's PNG file, replacing any earlier one; a null bitmap writes
		 * nothing, and write failures show a toast and a debug log instead of throwing.
		 */
		private void storeImage(Context context, String fbId, Bitmap image) {
			if (image != null) {
				File pictureFile = new File(imageDir, fbId + ".png");
				try {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					image.compress(Bitmap.CompressFormat.PNG, 40, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					Toast.makeText(context, "FileNotFoundException" + pictureFile, Toast.LENGTH_LONG).show();
					Log.d(context.getPackageName(), "File not found: " + e.getMessage());
				} catch (IOException e) {
					Toast.makeText(context, "IOException" + pictureFile, Toast.LENGTH_LONG).show();
					Log.d(context.getPackageName(), "Error accessing file: " + e.getMessage());
				}
			}
		}

		protected int getDefaultPicture() {
			return R.drawable.com_facebook_profile_default_icon;
		}
	}

	/**
	 * Friend record: birthDay holds the raw birthday text, birthDate the parsed month, day and
	 * year, and nextOccurance the upcoming date used for sorting and the gap text.
	 */
	public static class FbUser implements Comparable<FbUser> {
		private Date	birthDate;
		private String	birthDay;
		private String	uid;
		private String	userName;
		private String	pictureUrl;
		private Date	nextOccurance;

		public String getPictureUrl() {
			return pictureUrl;
		}

		public void setPictureUrl(String pictureUrl) {
			this.pictureUrl = pictureUrl;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getUid() {
			return uid;
		}

		public Date getBirthDate() {
			return birthDate;
		}

		public void setBirthDate(Date birthDate) {
			this.birthDate = birthDate;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getBirthDay() {
			return birthDay;
		}

		public void setBirthDay(String birthDay) {
			this.birthDay = birthDay;
		}

		@Override
		public String toString() {
			return userName;
		}

		/**
		 * Compares by nextOccurance through nullSafeComparator, so Collections.sort puts the
		 * soonest upcoming birthday first.
		 */
		@Override
		public int compareTo(FbUser other) {
			int result = nullSafeComparator(getNextOccurance(), other.getNextOccurance());
			if (result == 0) {
				result = nullSafeComparator(getNextOccurance(), other.getNextOccurance());
			}
			return result;
		}

		/**
		 * Null dates rank after any real date: (null, date) gives 1, (date, null) gives -1, two
		 * nulls give 0, and otherwise Date.compareTo decides.
		 */
		public static int nullSafeComparator(Date one, Date two) {
			if (one == null && two == null)
				return 0;
			if (one == null)
				return 1;
			if (two == null)
				return -1;
			if (one != null && two != null) {
				return one.compareTo(two);
			}
			return -1;
		}

		public Date getNextOccurance() {
			return nextOccurance;
		}

		public void setNextOccurance(Date nextOccurance) {
			this.nextOccurance = nextOccurance;
		}
	}
}
