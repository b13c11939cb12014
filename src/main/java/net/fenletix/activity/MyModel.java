/*
 * Holds an activity's screen logic; MyActivity forwards menu, key and lifecycle calls to it
 * through ActivityBroker. Most hooks are empty or return false, so leaving them alone means "not
 * handled". onMenuItemClick, showMenu, buttonClick and onShowPost throw NotImplementedException
 * unless overridden. Views bound with setOnButtonClick or setOnMenuButtonClick call buttonClick or
 * showMenu with the view's resource entry name. Toolbar and video helpers look up views by name in
 * the broker's activity.
 */
package net.fenletix.activity;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import net.fenletix.utils.DefaultSetting;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.NotImplementedException;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;

public abstract class MyModel{
	
	private final String className=getClass().getName();
	private String statusUrl;

	public String getStatusUrl() {
	    return statusUrl;
	}
	
	public void createOptionsMenu(Menu menu) {
	    
	}
	
	//for Options menu
	public boolean optionsItemSelected(MenuItem item) throws Exception {
	    return false;
	}

	//for PopupMenu
	public boolean onMenuItemClick(MenuItem item) throws Exception {
		// MyActivity catches this and reports the popup click as not handled.
		throw new NotImplementedException("you have to override this method");
	}

	public void showMenu(View view, String layoutResourceName) throws Exception {
		throw new NotImplementedException("you have to override this method");
	}
	
	public boolean previousPage(int keyCode, KeyEvent event) {
	    	return false;
	}

	public void buttonClick(View view, String layoutResourceName) throws Exception {
		throw new NotImplementedException("you have to override this method");
	}

	public void onShowPost() throws Exception {
		throw new NotImplementedException("you have to override this method");
	}

	public void init(){
		
	}
	
	public void init(DefaultSetting defaultSetting){
		
	}
	

	/**
	 * onPause and onStop each dismiss any toast; an override keeps that only if it calls super.
	 */
	public void onPause(){
	    MyInfo.cancelToast();
	}
	
	public void onStop(){
	    MyInfo.cancelToast();
	}
	
	protected abstract boolean showConnectionError();
	
	protected void onResume() {
	    
	}

	protected void afterRun() {
		   
	}

	protected void setOnButtonClick(View view) {
		// A null view is ignored.
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						// Passes the id's entry name, so a button declared with id playButton
						// arrives as "playButton". A view without an id makes getResourceEntryName
						// throw, and that is logged.
						buttonClick(view, view.getResources().getResourceEntryName(view.getId()));
					} catch (Throwable throwable) {
					    	MyLog.e(className, "setOnButtonClick", throwable);
					}			
				}
			});
		}
	}

	protected void setOnMenuButtonClick(View view) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					showMenu(view, view.getResources().getResourceEntryName(view.getId()));
				} catch (Throwable throwable) {
				    	MyLog.e(className, "setOnMenuButtonClick", throwable);
				}
			}
		});

	}

	
	public void setStatusUrl(String statusUrl) {
	    this.statusUrl=statusUrl;
	}


	public void showToolbar() {
	    // The toolbarLayout view must exist and be a RelativeLayout, or the cast or setVisibility
	    // throws; hideToolbar has the same need.
	    RelativeLayout relativeLayout=(RelativeLayout) ActivityBroker.getInstance().getActivity().findViewById(MyResources.getId("toolbarLayout", ActivityBroker.getInstance().getActivity()));
	    relativeLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideToolbar() {
	    RelativeLayout relativeLayout=(RelativeLayout) ActivityBroker.getInstance().getActivity().findViewById(MyResources.getId("toolbarLayout", ActivityBroker.getInstance().getActivity()));
	    relativeLayout.setVisibility(View.GONE);
	}

	//true when the video play layout is visible, false otherwise
	protected boolean isVideoPlaying() {
	    View viewPlayVideo=ActivityBroker.getInstance().getActivity().findViewById(MyResources.getId("videoPlayLayout", ActivityBroker.getInstance().getActivity()));
	    // INVISIBLE and GONE both count as not playing; the videoPlayLayout view must exist.
	    return (viewPlayVideo.getVisibility()==View.VISIBLE);	
	}

	/**
	 * Empty hook for subclasses, as are gestureXRight and gestureYDown.
	 */
	public void gestureXLeft() {
	    //override this
	    
	}

	public void gestureXRight() {
	    //override this
	    
	}

	public void gestureYDown() {
	    //override this
	    
	}

	public boolean useExternalStorage() {
	    return false;
	}
	
	
	

}
