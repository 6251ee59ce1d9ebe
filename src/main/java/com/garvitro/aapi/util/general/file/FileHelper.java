/*
 * Static file helpers that read a raw resource as UTF-8 lines, copy a file, turn a Uri into a path
 * and close streams quietly. Each method that opens a stream closes it in a finally block through
 * closeFile, so a failed read or write does not leave it open.
 */
package com.garvitro.aapi.util.general.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.garvitro.aapi.exception.FunctionalException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

	private FileHelper() {
	}

	/**
	 * The lines of a raw resource.
	 */
	public static List<String> readAsList(Context context, int rawId) throws FunctionalException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			// readLine strips the line endings, and an empty resource gives an empty list.
			reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			// Any read failure becomes a FunctionalException naming the resource id, with the
			// IOException as its cause.
			throw new FunctionalException("Fail to read resource " + rawId, e);
		} finally {
			closeFile(reader);
		}
		return lines;
	}

	/**
	 * Copies src over dest, creating dest's folders.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		File parent = dest.getParentFile();
		// An existing parent is fine; a failed mkdirs stops the copy before any file is opened.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Fail to create " + parent);
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// FileOutputStream truncates an existing dest, so the old content is replaced, not
			// appended to.
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at the end and otherwise at least one byte for this non-empty
			// buffer, so the loop stops only at the end of the file.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			closeFile(in);
			closeFile(out);
		}
	}

	/**
	 * The file path behind a file or content Uri, or null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			// For a content Uri the provider is asked for the MediaStore DATA column; a cursor
			// with no rows gives null.
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
					null, null);
			if (cursor == null)
				return null;
			try {
				return cursor.moveToFirst() ? cursor.getString(0) : null;
			} finally {
				cursor.close();
			}
		}
		// Any other scheme, file or not, gives the Uri's path part.
		return uri.getPath();
	}

	/**
	 * Null is ignored and a failing close is swallowed, so callers can use this from finally
	 * blocks.
	 */
	public static void closeFile(Closeable file) {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
