/*
 * Holds one radio episode's metadata (title, page links, number, image, MP3 file names, play and
 * new flags, display order) and can fetch its own image. setImageAsync starts an ExecuteUrlAsync
 * download of imageUrl with this object as the DownloadAsync receiver, and setDownloadedData
 * stores the bytes through setImage. Because the class is Serializable and image is a plain field,
 * any downloaded image bytes are written out with the episode.
 */
package net.fenletix.radio;

import java.io.Serializable;

import net.fenletix.web.DownloadAsync;
import net.fenletix.web.ExecuteUrlAsync;

public final class Episode implements Serializable, DownloadAsync {

	private static final long serialVersionUID = 1L;

	private String title;
	private String pageUrl;
	private String episodePage;
	private long episodeNumber;
	private String imageUrl;
	private byte[] image;
	private String mp3Filename;
	/**
	 * Set to 4 by the one-argument setImageUrl, or to the caller's value by the two-argument form.
	 */
	private int resizeImageFactor;
	private boolean playing;
	private boolean isNew;
	private int viewOrder;
	private String prevMp3Filename;

	private int index;

	public Episode() {
		// Starts at -1 so an episode whose number was never set shows as -1, for example in
		// toString.
		episodeNumber = -1;
		playing = false;
		isNew = false;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Uses a resize factor of 4 as the default when the caller gives none.
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		this.resizeImageFactor = 4;
	}

	public void setImageUrl(String imageUrl, int resizeImageFactor) {
		this.imageUrl = imageUrl;
		this.resizeImageFactor = resizeImageFactor;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
		setImageSrc();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getEpisodeNumber() {
		return episodeNumber;
	}

	public void setEpisodeNumber(long episodeNumber) {
		this.episodeNumber = episodeNumber;
	}

	public void setEpisodePage(String episodePage) {
		this.episodePage = episodePage;
	}

	public String getEpisodePage() {
		return episodePage;
	}

	/**
	 * DownloadAsync callback: the bytes become the image whatever the content type, file name or
	 * response code, which are all ignored.
	 */
	@Override
	public void setDownloadedData(byte[] downloadedData, String contentType,
	                              String fileName, int responseCode) {
		setImage(downloadedData);
	}

	public void setImageSrc() {
	}

	/**
	 * Downloads only when no image is held yet and a URL is known, so calling this again after the
	 * image has arrived starts no new request. The timeout of 10000 is passed unchanged to
	 * ExecuteUrlAsync.
	 */
	public void setImageAsync() {
		if (image == null && imageUrl != null) {
			ExecuteUrlAsync executeUrlAsync = new ExecuteUrlAsync(imageUrl, this,
			                                                      DownloadAsync.class);
			executeUrlAsync.setTimeout(10000);
			executeUrlAsync.doIt();
		}
	}

	public String getMp3Filename() {
		return mp3Filename;
	}

	public void setMp3Filename(String filename) {
		this.mp3Filename = filename;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	public int getViewOrder() {
		return viewOrder;
	}

	public void setViewOrder(int viewOrder) {
		this.viewOrder = viewOrder;
	}

	@Override
	public String toString() {
		// Builds a one-line debug form of the episode; playing, prevMp3Filename and the resize
		// factor are left out.
		StringBuilder sb = new StringBuilder();

		sb.append("[index=");
		sb.append(index);
		sb.append(", title=");
		sb.append(title);
		sb.append(", pageUrl=");
		sb.append(pageUrl);
		sb.append(", episodePage=");
		sb.append(episodePage);
		sb.append(", episodeNumber=");
		sb.append(episodeNumber);
		sb.append(", imageUrl=");
		sb.append(imageUrl);
		sb.append(", image size=");
		// Prints -1 when there is no image, so a missing image can be told apart from an empty
		// download of length 0.
		if (image != null) {
			sb.append(image.length);
		} else {
			sb.append("-1");
		}
		sb.append(", mp3Filename=");
		sb.append(getMp3Filename());
		sb.append(", isNew=");
		sb.append(isNew);
		sb.append(", viewOrder=");
		sb.append(viewOrder);
		sb.append("]");

		return sb.toString();
	}

	public String getPrevMp3Filename() {
		return prevMp3Filename;
	}

	public void setPrevMp3Filename(String prevMp3Filename) {
		this.prevMp3Filename = prevMp3Filename;
	}

}
