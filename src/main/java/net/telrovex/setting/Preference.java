/*
 * Holds one set of user choices as a serializable bean: the selected tab, the last folder and
 * device ids, rating state, which panels show, the theme names, and a view and an order value for
 * each of six file kinds. Every field is a plain value whose setter stores its input unchecked,
 * and PreferenceManager loads, shares and saves a single instance of it.
 */
package net.telrovex.setting;

import java.io.Serializable;

public final class Preference implements Serializable {
	/**
	 * Java serialization compares this value with the one in a saved stream and refuses to read on
	 * a mismatch, so it stays fixed; fields added later read back from older streams as their
	 * defaults.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * With no constructor, the numbers start at 0; PreferenceManager gives a newly made instance
	 * selectedTab 2 before its first save.
	 */
	private int selectedTab, maximizeDeviceView, rateMeCount;
	private String lastSelectedDirectory, fileType2Show;
	/**
	 * The theme names stay null until PreferenceManager fills both on its first setContext; after
	 * that, saveTheme updates only the one matching the current theme's kind.
	 */
	private String lastSelectedDeviceId4Share, lastUsedLightTheme, lastUsedBlackTheme, lastUsedDevice4RC;
	/**
	 * All flags start false, both on a new instance and for any field missing from a saved stream.
	 */
	private boolean isRated, hideMainDrawerFileBrowseContainer, hideMessageEditorContainer, hideSMSEditorContainer, showFileManagerToolbar, showKeyboardRC, showRemoteRC;
	/**
	 * There is one int per file kind, with no range enforced here; the value is 0 until it is set.
	 */
	private int viewTypePhoto, viewTypeAudio, viewTypeVideo, viewTypeDocument, viewTypeDownload, viewTypeApk;
	/**
	 * The order values match the six view fields one to one, with the same kinds and the same
	 * default of 0.
	 */
	private int orderTypePhoto, orderTypeAudio, orderTypeVideo, orderTypeDocument, orderTypeDownload, orderTypeApk;
	
	/**
	 * The getters return the live fields of the one shared instance, so a setter call is seen by
	 * every holder at once but reaches storage only when save() runs.
	 */
	public int getSelectedTab() {
		return selectedTab;
	}
	public void setSelectedTab(int selectedTab) {
		this.selectedTab=selectedTab;
	}
	public String getLastSelectedDirectory() {
		return lastSelectedDirectory;
	}
	public void setLastSelectedDirectory(String lastSelectedDirectory) {
		this.lastSelectedDirectory=lastSelectedDirectory;
	}
	public int getMaximizeDeviceView() {
		return maximizeDeviceView;
	}
	public void setMaximizeDeviceView(int maximizeDeviceView) {
		this.maximizeDeviceView=maximizeDeviceView;
	}
	public String getLastSelectedDeviceId4Share() {
		return lastSelectedDeviceId4Share;
	}
	public void setLastSelectedDeviceId4Share(String lastSelectedDeviceId4Share) {
		this.lastSelectedDeviceId4Share=lastSelectedDeviceId4Share;
	}
	public boolean isRated() {
		return isRated;
	}
	public void setRated(boolean isRated) {
		this.isRated=isRated;
	}
	public int getRateMeCount() {
		return rateMeCount;
	}
	/**
	 * A plain counter: nothing here stops it from going negative or from wrapping past
	 * Integer.MAX_VALUE.
	 */
	public void setRateMeCount(int rateMeCount) {
		this.rateMeCount=rateMeCount;
	}
	public boolean isHideMainDrawerFileBrowseContainer() {
		return hideMainDrawerFileBrowseContainer;
	}
	public void setHideMainDrawerFileBrowseContainer(boolean hideMainDrawerFileBrowseContainer) {
		this.hideMainDrawerFileBrowseContainer=hideMainDrawerFileBrowseContainer;
	}
	public boolean isHideMessageEditorContainer() {
		return hideMessageEditorContainer;
	}
	public void setHideMessageEditorContainer(boolean hideMessageEditorContainer) {
		this.hideMessageEditorContainer=hideMessageEditorContainer;
	}
	public boolean isHideSMSEditorContainer() {
		return hideSMSEditorContainer;
	}
	public void setHideSMSEditorContainer(boolean hideSMSEditorContainer) {
		this.hideSMSEditorContainer=hideSMSEditorContainer;
	}
	public String getFileType2Show() {
		return fileType2Show;
	}
	public void setFileType2Show(String fileType2Show) {
		this.fileType2Show=fileType2Show;
	}
	public int getViewTypePhoto() {
		return viewTypePhoto;
	}
	public void setViewTypePhoto(int viewTypePhoto) {
		this.viewTypePhoto=viewTypePhoto;
	}
	public int getViewTypeAudio() {
		return viewTypeAudio;
	}
	public void setViewTypeAudio(int viewTypeAudio) {
		this.viewTypeAudio=viewTypeAudio;
	}
	public int getViewTypeVideo() {
		return viewTypeVideo;
	}
	public void setViewTypeVideo(int viewTypeVideo) {
		this.viewTypeVideo=viewTypeVideo;
	}
	public int getViewTypeDocument() {
		return viewTypeDocument;
	}
	public void setViewTypeDocument(int viewTypeDocument) {
		this.viewTypeDocument=viewTypeDocument;
	}
	public int getViewTypeDownload() {
		return viewTypeDownload;
	}
	public void setViewTypeDownload(int viewTypeDownload) {
		this.viewTypeDownload=viewTypeDownload;
	}
	public int getViewTypeApk() {
		return viewTypeApk;
	}
	public void setViewTypeApk(int viewTypeApk) {
		this.viewTypeApk=viewTypeApk;
	}
	public int getOrderTypePhoto() {
		return orderTypePhoto;
	}
	public void setOrderTypePhoto(int orderTypePhoto) {
		this.orderTypePhoto=orderTypePhoto;
	}
	public int getOrderTypeAudio() {
		return orderTypeAudio;
	}
	public void setOrderTypeAudio(int orderTypeAudio) {
		this.orderTypeAudio=orderTypeAudio;
	}
	public int getOrderTypeVideo() {
		return orderTypeVideo;
	}
	public void setOrderTypeVideo(int orderTypeVideo) {
		this.orderTypeVideo=orderTypeVideo;
	}
	public int getOrderTypeDocument() {
		return orderTypeDocument;
	}
	public void setOrderTypeDocument(int orderTypeDocument) {
		this.orderTypeDocument=orderTypeDocument;
	}
	public int getOrderTypeDownload() {
		return orderTypeDownload;
	}
	public void setOrderTypeDownload(int orderTypeDownload) {
		this.orderTypeDownload=orderTypeDownload;
	}
	public int getOrderTypeApk() {
		return orderTypeApk;
	}
	public void setOrderTypeApk(int orderTypeApk) {
		this.orderTypeApk=orderTypeApk;
	}
	public boolean isShowFileManagerToolbar() {
		return showFileManagerToolbar;
	}
	public void setShowFileManagerToolbar(boolean showFileManagerToolbar) {
		this.showFileManagerToolbar=showFileManagerToolbar;
	}
    /**
     * PreferenceManager checks this field on startup, and a null light theme makes it fill both
     * theme slots.
     */
    public String getLastUsedLightTheme() {
        return lastUsedLightTheme;
    }
    public void setLastUsedLightTheme(String lastUsedLightTheme) {
        this.lastUsedLightTheme = lastUsedLightTheme;
    }

    public String getLastUsedBlackTheme() {
        return lastUsedBlackTheme;
    }
    public void setLastUsedBlackTheme(String lastUsedBlackTheme) {
        this.lastUsedBlackTheme = lastUsedBlackTheme;
    }
    public String getLastUsedDevice4RC() {
        return lastUsedDevice4RC;
    }
    public void setLastUsedDevice4RC(String lastUsedDevice4RC) {
        this.lastUsedDevice4RC = lastUsedDevice4RC;
    }

    public boolean isShowKeyboardRC() {
        return showKeyboardRC;
    }
    public void setShowKeyboardRC(boolean showKeyboardRC) {
        this.showKeyboardRC = showKeyboardRC;
    }
    public boolean isShowRemoteRC() {
        return showRemoteRC;
    }
    public void setShowRemoteRC(boolean showRemoteRC) {
        this.showRemoteRC = showRemoteRC;
    }
}
