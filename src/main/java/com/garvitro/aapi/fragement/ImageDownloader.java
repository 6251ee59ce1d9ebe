/*
 * Fetches one image per call on a new thread by decoding the stream at the request's URL into a
 * Bitmap. It then posts an ImageResponse to the main looper, so the callback runs on the UI
 * thread. A read failure travels in the response instead of being thrown.
 */
package com.garvitro.aapi.fragement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.garvitro.aapi.util.general.file.FileHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads a picture off the main thread and hands the response to the request's callback on
 * the main thread.
 */
public class ImageDownloader {

	private ImageDownloader() {
	}

	public static void downloadAsync(final ImageRequest request) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Exception error = null;
				InputStream in = null;
				try {
					in = request.getImageUrl().openStream();
					// decodeStream returns null for data it cannot decode without throwing, so a
					// response may carry neither a bitmap nor an error.
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					error = e;
				} finally {
					FileHelper.closeFile(in);
				}
				final ImageResponse response = new ImageResponse(request, error, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Without a callback the result is dropped.
						if (request.getCallback() != null)
							request.getCallback().onCompleted(response);
					}
				});
			}
		}).start();
	}
}
