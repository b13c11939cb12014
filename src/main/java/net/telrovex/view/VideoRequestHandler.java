/*
 * Picasso request handler that turns a video-scheme URI into a mini-kind thumbnail of the file at
 * the URI's path, made by ThumbnailUtils. canHandleRequest claims only URIs with that scheme, and
 * load reports each result as coming from disk.
 */
package net.telrovex.view;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public final class VideoRequestHandler extends RequestHandler {

	public static final String SCHEME_VIDEO = "video";

	@Override
	public boolean canHandleRequest(Request request) {
		return SCHEME_VIDEO.equals(request.uri.getScheme());
	}

	@Override
	public Result load(Request request, int networkPolicy) throws IOException {
		// The URI path is used as the local file path, as built by PicassoUtils.videoThumb from
		// the scheme, a colon and the path.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), Thumbnails.MINI_KIND);
		return new Result(bitmap, Picasso.LoadedFrom.DISK);
	}
}
