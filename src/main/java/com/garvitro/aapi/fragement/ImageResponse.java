package com.garvitro.aapi.fragement;

import android.graphics.Bitmap;

/**
 * The downloaded picture of an ImageRequest, or the error that stopped it.
 */
public class ImageResponse {

	private final ImageRequest request;
	private final Exception error;
	private final Bitmap bitmap;

	ImageResponse(ImageRequest request, Exception error, Bitmap bitmap) {
		this.request = request;
		this.error = error;
		this.bitmap = bitmap;
	}

	public ImageRequest getRequest() {
		return request;
	}

	public Exception getError() {
		return error;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
