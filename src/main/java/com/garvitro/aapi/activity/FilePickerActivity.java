/*
 * Lets the user walk folders, starting at the external storage root, and returns the chosen file
 * or folder as the activity result. doCreate builds a single ListView over the entries list. show
 * refills that list for one folder and records it in folder, and onItemClick reads both by
 * position. show must therefore run before any click is handled. A pick sets RESULT_OK with a file
 * Uri and finishes the activity.
 */
package com.garvitro.aapi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses folders from external storage. With PICK_FILE a file matching the filter extra is
 * picked; with PICK_FILE_OR_DIR the current folder may be picked too. The pick comes back as a
 * file Uri.
 */
public class FilePickerActivity extends AbstractActivity implements AdapterView.OnItemClickListener {

	private static final String ACTION_PICK_FILE_OR_DIR = "org.openintents.action.PICK_FILE_OR_DIR";
	private static final String UP = "..";
	private static final String THIS_FOLDER = "[Select this folder]";

	private File folder;
	private final List<String> entries = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		String title = getIntent().getStringExtra("org.openintents.extra.TITLE");
		if (title != null)
			setTitle(title);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File dir) {
		folder = dir;
		String filter = getIntent().getStringExtra("org.openintents.extra.FILTER");
		entries.clear();
		// The pick-this-folder row appears only for the PICK_FILE_OR_DIR action, and it always
		// comes first, above the up row.
		if (ACTION_PICK_FILE_OR_DIR.equals(getIntent().getAction()))
			entries.add(THIS_FOLDER);
		// At the filesystem root getParentFile is null, so no up row is offered there.
		if (dir.getParentFile() != null)
			entries.add(UP);
		// listFiles gives null for a folder that cannot be read, and then only the fixed rows are
		// shown. The sort is by path, so folders and files are mixed together.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				// Folders always show, with a trailing slash, whatever the filter is; files show
				// only when the name ends with the filter, ignoring case, e.g. filter ".csv" keeps
				// "Backup.CSV".
				if (f.isDirectory())
					entries.add(f.getName() + "/");
				else if (filter == null || f.getName().toLowerCase().endsWith(filter.toLowerCase()))
					entries.add(f.getName());
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String entry = entries.get(position);
		if (THIS_FOLDER.equals(entry)) {
			pick(folder);
		} else if (UP.equals(entry)) {
			show(folder.getParentFile());
		} else {
			// The slash kept on folder rows does not matter here, because File normalizes a
			// trailing separator away.
			File file = new File(folder, entry);
			if (file.isDirectory())
				show(file);
			else
				pick(file);
		}
	}

	private void pick(File file) {
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		finish();
	}

	@Override
	protected boolean enableHome() {
		return true;
	}
}
