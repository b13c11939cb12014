/*
 * Loads ad preferences from a serialized file and gets an ad configuration string, either fetched
 * from a URL or reused from the copy saved that day. It parses that string into per-type enable
 * flags and timeouts, calls the subclass init, and builds a rotation list of ad types. show then
 * displays the bottom banner when enabled and at most one rotating ad whose own timeout and the
 * shared timeout have both passed. Subclasses supply init and the show methods. A background
 * thread started by start, the URL fetch callback and callers of show all touch the same fields.
 */
package net.fenletix.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import net.fenletix.file.Serialize;
import net.fenletix.utils.DateUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.NotImplementedException;
import net.fenletix.web.ExecuteUrlAsync;
import net.fenletix.web.HtmlAsync;

/**
 * Subclasses must implement init and override the show methods they need; the base versions throw
 * NotImplementedException.
 */
public abstract class AdsUtilCommon implements HtmlAsync {
	@SuppressWarnings("hiding")
	protected final String className = this.getClass().getName();

	// serialize preferences
	protected AdsPreferences adsPreferences;
	/**
	 * Name of the serialized AdsPreferences file; readConfigurationFile reads it, savePreferences
	 * writes it, and setTestMode deletes it.
	 */
	private final String serializePreferencesFileName = "ads_pref.ser";

	protected Context context;
	private String appName;
	private String url4Configuration;

	// parameters
	protected final String PARAM_TYPE = "type";
	protected final String TYPE_INTERSTITIAL = "interstitial";
	protected final String TYPE_BANNER_BOX = "banner_box";
	protected final String TYPE_BANNER_BOTTOM = "banner_bottom";
	protected final String TYPE_VIDEO_REWARDED = "video_rewarded";
	protected final String TYPE_VIDEO_SKIPPABLE = "video_skippable";
		
	protected final String PARAM_TIMEOUT_INTERSTITIAL = "time_interstitial";
	protected final String PARAM_TIMEOUT_BANNER_BOX = "time_banner_box";
	protected final String PARAM_TIMEOUT_VIDEO = "time_video";

	protected final String PARAM_TIMEOUT = "timeout";

	/**
	 * Enable flags for the latest accepted configuration; setHtml resets all of them to false
	 * before parsing.
	 */
	private boolean hasInterstitial = false;
	private boolean hasBannerBottom = false;
	private boolean hasBannerBox = false;
	private boolean hasVideoSkippable = false;
	private boolean hasVideoRewarded = false;
	
	// 1 hour
	private long timeoutInterstitial = 60 * 60 * 1000;
	// 1 hour
	private long timeoutBannerBox = 60 * 60 * 1000;
	// 1 hour
	private long timeoutVideo = 60 * 60 * 1000;
	// 30 minutes
	private long timeout = 30 * 60 * 1000;

	/**
	 * show does nothing while this is false, and start skips loading when it is already true;
	 * setHtml clears it before reparsing.
	 */
	private boolean isInit = false;

	/**
	 * Rotation order of the ads show may choose from, and the lock shared by show and
	 * setAvailableAdsTypes. The bottom banner is never in it because show handles it separately.
	 */
	private ArrayList<String> availableAdsTypes = new ArrayList<>();

	private final long callbackTimeout = 30000;
	/**
	 * While true, show skips every rotating ad; the bottom banner is unaffected.
	 */
	private boolean waiting4Callback = false;

	/**
	 * Returns at once and does the loading on a new thread. Preferences must be read first,
	 * because getConfigurationFromUrl reads adsPreferences. When a URL fetch starts, its result
	 * arrives later through setHtml, which reparses the configuration and runs init again.
	 */
	public void start(Context context) {
		this.context = context;

		// configuration is read and ads are initialized in the background
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isInit()) {
					readConfigurationFile();
					getConfigurationFromUrl();
					
					init();
					
					setAvailableAdsTypes();
				}
			}
		}).start();
	}

	/**
	 * Serialize.read returning null means nothing was saved. Fresh preferences then get every
	 * timestamp set to a fixed early date, so every ad and the URL fetch count as due, and they
	 * are saved at once.
	 */
	private void readConfigurationFile() {
		adsPreferences = (AdsPreferences) Serialize.read(serializePreferencesFileName, null, context);
		if (adsPreferences == null) {
			adsPreferences = new AdsPreferences();

			long time = DateUtils.getGregorianCalendar("12/12/1970", "/").getTime().getTime();
			adsPreferences.setLastTimeInterstitial(time);
			adsPreferences.setLastTimeBannerBox(time);
			adsPreferences.setLastTimeVideo(time);
			adsPreferences.setLastTimeConfigurationFromUrl(time);

			savePreferences();
		}
	}

	protected void savePreferences() {
		Serialize.save(adsPreferences, serializePreferencesFileName, null, context);
	}

	/**
	 * Does nothing when no URL is set. The saved text is reused only when it is non-empty and was
	 * fetched on the same day of the same year. For example, saved on day 120 and checked on day
	 * 120 means reuse, while day 121 means fetch. A fetch posts app_name with a 30-second timeout.
	 */
	protected void getConfigurationFromUrl() {
		if (!Miscellaneous.isEmpty(getUrl4Configuration())) {
			long lastTime = adsPreferences.getLastTimeConfigurationFromUrl();
			GregorianCalendar lastCalendar = DateUtils.getGregorianCalendar();
			lastCalendar.setTime(new Date(lastTime));
			GregorianCalendar calendar = DateUtils.getGregorianCalendar();
	
			MyLog.w(className, "getConfigurationFromUrl", "lastSavedDate=" + DateUtils.getDateString(lastCalendar) + ", currentDate=" + DateUtils.getDateString(calendar));
	
			if ((lastCalendar.get(GregorianCalendar.DAY_OF_YEAR) == calendar.get(GregorianCalendar.DAY_OF_YEAR)) && (lastCalendar.get(GregorianCalendar.YEAR) == calendar.get(GregorianCalendar.YEAR)) && (!Miscellaneous.isEmpty(adsPreferences.getConfigurationFromUrl())))  {
				MyLog.w(className, "getConfigurationFromUrl", "using saved configuration");
				// Passing a null url makes setHtml skip saving, so the stored fetch time is not
				// refreshed.
				setHtml(adsPreferences.getConfigurationFromUrl(), null, null, -1);
			}
			else {
				MyLog.w(className, "getConfigurationFromUrl", "getting ads configuration from url");
				ExecuteUrlAsync async = new ExecuteUrlAsync(getUrl4Configuration(), this);
				async.setPostParameters("app_name=" + getAppName());
				async.setTimeout(30000);
				async.doIt();
			}	
		}
	}

	@Override
	public final void setHtml(String html, String url, String redirectLocation, int type) {
		try {
			MyLog.w(className, "setHtml", "configuration string=" + html + ", url=" + url);
			
			if ((!Miscellaneous.isEmpty(html)) && (html.contains("fenletix=adv"))) {
				// Flags are reset so types missing from the new text become disabled; timeouts
				// absent from it keep their previous values.
				setInit(false);	
				
				setHasBannerBottom(false);
				setHasInterstitial(false);
				setHasBannerBox(false);
				setHasVideoRewarded(false);
				setHasVideoSkippable(false);

				String[] confStr = html.split("[|]");
				for (int i=0; i<confStr.length; i++) {
					String conf = confStr[i].trim();

					if (!Miscellaneous.isEmpty(conf)) {
						// Text after a second '=' is dropped: "a=b=c" yields value "b". Entries
						// without '=' are skipped.
						String[] confValues = conf.split("=");
						if (confValues.length < 2) {
							continue;
						}
						String param = confValues[0].trim();
						String value = confValues[1].trim();

						// Matching uses substrings, so any parameter name containing "type" is
						// read as the type list; type values are matched the same way.
						if (param.contains(PARAM_TYPE)) {
							String[] values = value.split(",");
							for (int j=0; j<values.length; j++) {
								String advType = values[j];
								if (advType.contains(TYPE_INTERSTITIAL)) {
									setHasInterstitial(true);
								}
								else if (advType.contains(TYPE_BANNER_BOTTOM)) {
									setHasBannerBottom(true);
								}
								else if (advType.contains(TYPE_BANNER_BOX)) {
									setHasBannerBox(true);
								}
								else if (advType.contains(TYPE_VIDEO_REWARDED)) {
									setHasVideoRewarded(true);
								}
								else if (advType.contains(TYPE_VIDEO_SKIPPABLE)) {
									setHasVideoSkippable(true);
								}
							}
						}
						else if (param.contains(PARAM_TIMEOUT_INTERSTITIAL)) {
							try {
								// Values are milliseconds. A non-numeric value is logged and the
								// previous timeout is kept.
								timeoutInterstitial = new Long(value);
							}
							catch (Throwable e) {
								MyLog.e(className, "setHtml", "PARAM_TIMEOUT_INTERSTITIAL", e);
							}
						}
						else if (param.contains(PARAM_TIMEOUT_BANNER_BOX)) {
							try {
								timeoutBannerBox = new Long(value);
							}
							catch (Throwable e) {
								MyLog.e(className, "setHtml", "PARAM_TIMEOUT_BANNER_BOX", e);
							}
						}
						else if (param.contains(PARAM_TIMEOUT_VIDEO)) {
							try {
								timeoutVideo = new Long(value);
							}
							catch (Throwable e) {
								MyLog.e(className, "setHtml", "PARAM_TIMEOUT_VIDEO", e);
							}
						}
						else if (param.contains(PARAM_TIMEOUT)) {
							try {
								timeout = new Long(value);
							}
							catch (Throwable e) {
								MyLog.e(className, "setHtml", "PARAM_TIMEOUT", e);
							}
						}					
					}
				}
				
				// save configuration from url
				if (url != null) {
					adsPreferences.setLastTimeConfigurationFromUrl(new Date().getTime());
					adsPreferences.setConfigurationFromUrl(html);
					savePreferences();
				}
				
				// init runs after every accepted configuration, once the flags are set.
				init();
				
				setAvailableAdsTypes();
			}
		}
		catch (Throwable e) {
			MyLog.e(className, "setHtml", e);
		}
	}

	/**
	 * Builds the order interstitial, banner box, rewarded video, skippable video from the current
	 * flags.
	 */
	private void setAvailableAdsTypes() {
		synchronized (availableAdsTypes) {
			availableAdsTypes.clear();

			if (hasInterstitial) {
				availableAdsTypes.add(TYPE_INTERSTITIAL);
			}
			if (hasBannerBox) {
				availableAdsTypes.add(TYPE_BANNER_BOX);
			}
			if (hasVideoRewarded) {
				availableAdsTypes.add(TYPE_VIDEO_REWARDED);
			}
			if (hasVideoSkippable) {
				availableAdsTypes.add(TYPE_VIDEO_SKIPPABLE);
			}
		}
	}

	/**
	 * Shows an advertisement based on the loaded ads configuration.
	 * 
	 * @param full_page_view
	 *            Set this if the current view is covering the whole page; video ads are not shown then.
	 */
	public void show(boolean full_page_view) {
		// Holds the list lock for the whole call, so a concurrent rebuild of the list waits.
		synchronized (availableAdsTypes) {
			try {
				if (isInit()) {
					// always show bottom banner
					if (isHasBannerBottom()) {
						showBannerBottom();
					}

					// First there is a shared gap: the latest of the three last-shown times plus
					// timeout must be in the past. With a 30-minute timeout and the last video at
					// 10:00, a call at 10:20 shows nothing, while one at 10:31 goes on to the
					// per-type checks. The last-shown times are never written here.
					long currentTime = new Date().getTime();

					// if there is time
					if ((Math.max(Math.max(adsPreferences.getLastTimeInterstitial(), adsPreferences.getLastTimeBannerBox()), adsPreferences.getLastTimeVideo())
							+ timeout < currentTime) && (!waiting4Callback)) {

						// find how many preferences are available
						int size = availableAdsTypes.size();
						
						// show only one
						boolean shown = false;
						for (int i = 0; i < size; i++) {
							// Each pass inspects the head and then moves it to the tail, so the
							// next call starts after the type just shown. For example,
							// [interstitial, banner_box] becomes [banner_box, interstitial] after
							// the interstitial is shown.
							String type = availableAdsTypes.get(0);

							if ((TYPE_INTERSTITIAL.equals(type)) && (adsPreferences.getLastTimeInterstitial() + getTimeoutInterstitial() < currentTime)) {
								showInterstitial();
								shown = true;
							}
							else if ((TYPE_BANNER_BOX.equals(type)) && (adsPreferences.getLastTimeBannerBox() + getTimeoutBannerBox() < currentTime)) {
								showBannerBox();
								shown = true;
							}
							else if ((TYPE_VIDEO_REWARDED.equals(type)) && (!full_page_view) && (adsPreferences.getLastTimeVideo() + getTimeoutVideo() < currentTime)) {
								showVideoRewarded();
								shown = true;
							}
							else if ((TYPE_VIDEO_SKIPPABLE.equals(type)) && (!full_page_view) && (adsPreferences.getLastTimeVideo() + getTimeoutVideo() < currentTime)) {
								showVideoSkippable();
								shown = true;
							}
							
							// organize items
							availableAdsTypes.add(availableAdsTypes.remove(0));
							if (shown) {
								break;
							}
						}
					}
				}
			}
			catch (Throwable e) {
				// An exception from a show method that was not overridden lands here, before the
				// rotation step, so the list keeps its order.
				MyLog.e(className, "show", e);
			}
		}
	}

	/**
	 * 
	 * @param showedType
	 */
	private synchronized void startCallbackTimer(final String showedType) {
		if (!waiting4Callback) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						waiting4Callback = true;
						Thread.sleep(callbackTimeout);
						if ("interstitial".equals(showedType)) {
							long currentTime = new Date().getTime();
							if (adsPreferences.getLastTimeInterstitial() + getTimeoutInterstitial() < currentTime) {
								show(true);
							}	
						}						
					}
					catch (Throwable e) {
					}

					waiting4Callback = false;
				}
			}).start();
		}
	}

	/**
	 * show calls these and ignores the boolean they return.
	 */
	public boolean showInterstitial() throws Exception {
		throw new NotImplementedException("you have to override this method");
	}
	
	public boolean showBannerBox() throws Exception {
		throw new NotImplementedException("you have to override this method");
	}
	
	public boolean showVideoRewarded() throws Exception {
		throw new NotImplementedException("you have to override this method");
	}
	
	public boolean showVideoSkippable() throws Exception {
		throw new NotImplementedException("you have to override this method");
	}
	
	public boolean showBannerBottom() throws Exception {
		throw new NotImplementedException("you have to override this method");
	}
	
	public boolean isHasInterstitial() {
		return hasInterstitial;
	}

	public void setHasInterstitial(boolean hasInterstitial) {
		this.hasInterstitial = hasInterstitial;
	}

	public boolean isHasBannerBottom() {
		return hasBannerBottom;
	}

	public void setHasBannerBottom(boolean hasBannerBottom) {
		this.hasBannerBottom = hasBannerBottom;
	}

	public boolean isHasBannerBox() {
		return hasBannerBox;
	}

	public void setHasBannerBox(boolean hasBannerBox) {
		this.hasBannerBox = hasBannerBox;
	}

	public long getTimeoutInterstitial() {
		return timeoutInterstitial;
	}

	public void setTimeoutInterstitial(long timeoutInterstitial) {
		this.timeoutInterstitial = timeoutInterstitial;
	}

	public long getTimeoutBannerBox() {
		return timeoutBannerBox;
	}

	public void setTimeoutBannerBox(long timeoutBannerBox) {
		this.timeoutBannerBox = timeoutBannerBox;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getUrl4Configuration() {
		return url4Configuration;
	}

	public void setUrl4Configuration(String url4Configuration) {
		this.url4Configuration = url4Configuration;
	}

	public long getTimeoutVideo() {
		return timeoutVideo;
	}

	public void setTimeoutVideo(long timeoutVideo) {
		this.timeoutVideo = timeoutVideo;
	}

	public boolean isHasVideoSkippable() {
		return hasVideoSkippable;
	}

	public void setHasVideoSkippable(boolean hasVideoSkippable) {
		this.hasVideoSkippable = hasVideoSkippable;
	}

	public boolean isHasVideoRewarded() {
		return hasVideoRewarded;
	}

	public void setHasVideoRewarded(boolean hasVideoRewarded) {
		this.hasVideoRewarded = hasVideoRewarded;
	}

	protected abstract void init();

	public boolean isInit() {
		return isInit;
	}

	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}

	/**
	 * Set test mode
	 */
	public void setTestMode() {
		// The app_name posted with the next fetch becomes "test". Deleting the saved file makes
		// the next readConfigurationFile start from fresh preferences; the context stored by start
		// is used.
		setAppName("test");
		Serialize.delete(serializePreferencesFileName, null, context);
	}

	public boolean isTime4Interstitial() {
		long currentTime = new Date().getTime();
		// Returns false when interstitials are disabled, when preferences are not loaded yet, or
		// when the interstitial timeout has not passed. Unlike show, it ignores the shared timeout
		// and waiting4Callback.
		if ((!hasInterstitial) || (adsPreferences == null) || (adsPreferences.getLastTimeInterstitial() + getTimeoutInterstitial()) >= currentTime) {
			return false;
		}
		
		return true;
		
	}
}
