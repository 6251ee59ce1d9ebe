/*
 * Tests FilePickerActivity over real files made under external storage. With the PICK_FILE action
 * and a ".csv" filter extra, folders are listed with a trailing slash, only matching files show,
 * and a pick returns that file's path; with PICK_FILE_OR_DIR, row 0 returns the current folder.
 * rows() reads each item's toString so rows can be found by their label.
 */
package com.garvitro.aapi.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvitro.aapi.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file picker the More tab starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest extends AppTest {

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(list.getItemAtPosition(i).toString());
		return rows;
	}

	@Test
	public void picksAMatchingFileOrTheFolder() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File sub = new File(root, "exports");
		sub.mkdirs();
		new File(sub, "events.csv").createNewFile();
		new File(sub, "notes.txt").createNewFile();

		Intent pickFile = new Intent("org.openintents.action.PICK_FILE").putExtra("org.openintents.extra.FILTER", ".csv");
		FilePickerActivity activity = start(FilePickerActivity.class, pickFile);
		// The list is found as the first child of the content view, as it has no id of its own.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		clickRow(list, rows(list).indexOf("exports/"));
		// Inside a folder ".." comes first, and notes.txt is hidden by the filter.
		assertEquals(Arrays.asList("..", "events.csv"), rows(list));
		clickRow(list, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(new File(sub, "events.csv").getPath(), shadowOf(activity).getResultIntent().getData().getPath());

		activity = start(FilePickerActivity.class, new Intent("org.openintents.action.PICK_FILE_OR_DIR"));
		list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// With PICK_FILE_OR_DIR, row 0 picks the folder being shown, here the storage root itself.
		clickRow(list, 0);
		assertEquals(root.getPath(), shadowOf(activity).getResultIntent().getData().getPath());
	}
}
