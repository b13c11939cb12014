/*
 * Actions a file list model offers its activity: toggling the send and share icons, clearing the
 * clipboard, listing a device's files and updating list action visibility.
 */
package net.telrovex.activity;

public interface FileModelInterface {

    public void hideSendFilesIcon(boolean isRoot);
    public void showSendFilesIcon();
    public void showShareFilesIcon();
    public void hideShareFilesIcon();
    public void clearClipboard();
    public void showFiles(final String deviceId, final boolean noActionMode);
    public void updateVisibilityFileListActions();
}
