/*
 * Loads video thumbnails into image views through a single, lazily built Picasso instance that
 * carries VideoRequestHandler. videoThumb builds the instance on first use and prefixes the path
 * with the video scheme so that this handler picks up the request. cancelVideoThumb stops any
 * pending load for a view.
 */
package net.telrovex.view;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public final class PicassoUtils {

	private static Picasso picassoInstance;
	private static VideoRequestHandler videoRequestHandler;
	
	/**
	 * Synchronized, with a null recheck, so that concurrent first calls build only one instance;
	 * the application context keeps the instance from holding an activity.
	 */
	private static synchronized void initPicasso(Context context) {
		if (picassoInstance == null) {
			videoRequestHandler = new VideoRequestHandler();
			picassoInstance = new Picasso.Builder(context.getApplicationContext()).addRequestHandler(videoRequestHandler).build();
		}
	}
	
	public static void videoThumb(String path, ImageView imageView, int width, int height, Context context) {
		if (picassoInstance == null) {
			initPicasso(context);
		}
		String scheme = VideoRequestHandler.SCHEME_VIDEO;
		// onlyScaleDown leaves frames that are already smaller than width by height at their own
		// size, and centerCrop then fills the target box.
		picassoInstance.load(scheme + ":" + path).resize(width, height).onlyScaleDown().centerCrop().into(imageView);
	}

	public static void cancelVideoThumb(ImageView imageView) {
		if (picassoInstance != null) {
			picassoInstance.cancelRequest(imageView);
		}
	}
	

}
