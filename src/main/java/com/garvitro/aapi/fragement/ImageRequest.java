/*
 * An image request built through Builder. The context and URL are fixed when the builder is
 * created, and the callback is optional. ImageDownloader reads the URL and reports to the
 * callback.
 */
package com.garvitro.aapi.fragement;

import android.content.Context;

import java.net.URL;

/**
 * A picture to download for a list row, with the callback that receives it.
 */
public class ImageRequest {

	public interface Callback {
		void onCompleted(ImageResponse response);
	}

	private final Context context;
	private final URL imageUrl;
	private final Callback callback;

	private ImageRequest(Builder builder) {
		this.context = builder.context;
		this.imageUrl = builder.imageUrl;
		this.callback = builder.callback;
	}

	public Context getContext() {
		return context;
	}

	public URL getImageUrl() {
		return imageUrl;
	}

	/**
	 * Package-private, so only classes in this package, such as ImageDownloader, reach the
	 * callback.
	 */
	Callback getCallback() {
		return callback;
	}

	public static class Builder {
		private final Context context;
		private final URL imageUrl;
		private Callback callback;

		public Builder(Context context, URL imageUrl) {
			this.context = context;
			this.imageUrl = imageUrl;
		}

		public Builder setCallerTag(Object callerTag) {
			return this;
		}

		public Builder setCallback(Callback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * Copies the builder's current values, so setCallback calls made after build do not reach
		 * an existing request.
		 */
		public ImageRequest build() {
			return new ImageRequest(this);
		}
	}
}
