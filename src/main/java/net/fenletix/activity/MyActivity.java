/*
 * Base activity that forwards menu, popup, key and lifecycle events to the model held in
 * ActivityBroker's first slot, logging and swallowing most exceptions so that a model failure does
 * not crash the callback. A back press goes first to the model's previousPage, then closes the
 * banner box if it is shown, and otherwise needs a second press within about 3.5 seconds to reach
 * the default handling. A gesture detector can be set to see every touch. A list of runtime
 * permissions is requested one at a time, and permissionsEnd is called once none remain ungranted.
 */
package net.fenletix.activity;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;

public abstract class MyActivity extends AppCompatActivity
		implements PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	
	public final static String DEFAULT_APP_NAME="default";
	
	/**
	 * getClass gives the concrete subclass, so log tags name the actual activity.
	 */
	private final String className=getClass().getName();
	
	private GestureDetectorCompat gestureDetectorCompat;
	protected MyModel mainActivityModel;
	/**
	 * Set on the UI thread by the first back press and cleared by a background thread after 3.5 s;
	 * volatile so the UI thread sees that reset.
	 */
	private volatile boolean backButton4Exit=false;
	/**
	 * False after onPause, onStop, onDestroy or finish, and true after onResume.
	 */
	public boolean isVisible=true;

	//permissions
	private String[] permissions;
	/**
	 * Position in permissions where the next check starts; it is advanced past each answered
	 * request.
	 */
	private int currentPermissionsIndex=0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ActivityBroker.getInstance().getActivityModel()!=null) {
			
			ActivityBroker.getInstance().getActivityModel().createOptionsMenu(menu);
		    return true;
		}
		else {
		    // Returning false tells Android not to show the menu while no model is registered.
		    return false;
		}
	    }
	

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
		try {
		    // The model gets the first chance; the superclass handles the item when there is no
		    // model or the model returns false.
		    if ((ActivityBroker.getInstance().getActivityModel()!=null) && ActivityBroker.getInstance().getActivityModel().optionsItemSelected(item)) {
			return true;
		    }
		    else {
			return super.onOptionsItemSelected(item);
		    }
		}
		catch (Throwable throwable) {
		    MyLog.e(className, "onOptionsItemSelected", throwable);
		    return false;
		}
	    }

	
	/**
	 * Called on the UI thread once askPermissions finds every remaining permission granted; it is
	 * empty by default.
	 */
	protected void permissionsEnd() {
	}

	@Override
	//for PopupMenu
	public boolean onMenuItemClick(MenuItem item) {
	    try {
		// With no model registered, or with MyModel's default that throws, the exception is caught
		// and logged, and the click is reported as not handled.
		return ActivityBroker.getInstance().getActivityModel().onMenuItemClick(item);
	    }
	    catch (Throwable throwable) {
		MyLog.e(className, "onMenuItemClick", throwable);
		return false;
	    }
	}
	
	@Override
	protected void onPause() {
	    try {
		// Set before calling the model so the flag changes even if the model throws.
		isVisible=false;
		MyModel myModel=ActivityBroker.getInstance().getActivityModel();
		if (myModel!=null) {
		    myModel.onPause();
		MyInfo.cancelToast();
		}
	    }
	    catch (Throwable throwable) {
		MyLog.e(className, "onPause", throwable);
	    }
	    // Kept outside the try, so the framework's own lifecycle step always runs.
	    super.onPause();
	}


	@Override
	protected void onResume() {
	    try {
		isVisible=true;
		MyModel myModel=ActivityBroker.getInstance().getActivityModel();
		if (myModel!=null) {
		    myModel.onResume();
		}
	    }
	    catch (Throwable throwable) {
		MyLog.e(className, "onResume", throwable);
	    }
	    super.onResume();
	}


	@Override
	protected void onStop() {
	    try {
		isVisible=false;
		MyModel myModel=ActivityBroker.getInstance().getActivityModel();
		if (myModel!=null) {
		    myModel.onStop();
		    MyInfo.cancelToast();
		}
	    }
	    catch (Throwable throwable) {
		MyLog.e(className, "onStop", throwable);
	    }
	    super.onStop();
	}


	@Override
	protected void onDestroy() {
	    try {
		isVisible=false;
		MyModel myModel=ActivityBroker.getInstance().getActivityModel();
		if (myModel!=null) {
		    // Calls the model's onStop, as onStop and finish do.
		    myModel.onStop();
		    MyInfo.cancelToast();
		}
	    }
	    catch (Throwable throwable) {
		MyLog.e(className, "onDestroy", throwable);
	    }
	    super.onDestroy();
	}


	@Override
	public void finish() {
	    try {
		isVisible=false;
		MyModel myModel=ActivityBroker.getInstance().getActivityModel();
		if (myModel!=null) {
		    myModel.onStop();
		    MyInfo.cancelToast();
		}
	    }
	    catch (Throwable throwable) {
		MyLog.e(className, "finish", throwable);
	    }
	    super.finish();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public String getAdsKey() {
	    // Null by default; subclasses can override this to supply a key.
	    return null;
	}
	
	public String getAppName() {
	    return DEFAULT_APP_NAME;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ActivityBroker.getInstance()!=null && ActivityBroker.getInstance().getActivityModel()!=null) {
				if (ActivityBroker.getInstance().getActivityModel().previousPage(keyCode, event)) {
					return true;
				}
			}
			// Reached when the model did not consume the back press; a visible banner box is
			// closed instead of leaving.
			ViewGroup viewGroup = getBannerBox();
			if (viewGroup!=null) {
				if (viewGroup.getVisibility()==View.VISIBLE) {
					closeBannerBox(null);
					return true;
				}
			}			
			// Example: the first press at t=0 shows the exit toast and sets the flag. A press at
			// t=2 s finds the flag true, skips this block and reaches super.onKeyDown. A press at
			// t=4 s finds it reset and shows the toast again.
			if (backButton4Exit==false) {
				//exit on second back button
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(3500);
						}
						catch (Throwable th) {}
						backButton4Exit=false;
					}
				}).start();
				MyInfo.showToast(MyResources.getString("notification_exit", ActivityBroker.getInstance().getActivity()), ActivityBroker.getInstance().getActivity());
				backButton4Exit=true;
				return true;
			}
		}
		//Menu button
		else if (keyCode == KeyEvent.KEYCODE_MENU){
		    try {
			// Opens the model's menu anchored on the view named settingsButton. If any of this
			// fails, such as no such view, no model, or MyModel's default showMenu throwing, the
			// default key handling runs instead.
			mainActivityModel.showMenu(ActivityBroker.getInstance().getActivity().findViewById(MyResources.getId("settingsButton", ActivityBroker.getInstance().getActivity())), "settingsButton");
			return true;
		    }
		    catch (Throwable th) {
			return super.onKeyDown(keyCode, event);
		    }
		}
		// Any other key, and a back press that gets this far, dismisses a pending toast.
		MyInfo.cancelToast();
		return super.onKeyDown(keyCode, event);
	}

	public void setGestureDetector(GestureDetectorCompat gesture) {
	    gestureDetectorCompat=gesture;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // The ACTION_CANCEL and ACTION_UP will alert your detector to release the touch to unblock the click event
	    try {
		if (gestureDetectorCompat!=null) {
		    // With a detector set, views still receive the event, but the detector's result is
		    // what gets returned.
		    super.dispatchTouchEvent(ev);
		    return gestureDetectorCompat.onTouchEvent(ev);
		}
		else {
		    return super.dispatchTouchEvent(ev);	
		}
	    }
	    catch (Throwable throwable) {
		return super.dispatchTouchEvent(ev);
	    }
	}
	
	public void closeBannerBox(View view) {
	    try {
		ViewGroup viewGroup = getBannerBox();
		if (viewGroup!=null) {
			viewGroup.setVisibility(View.GONE);
		}
	    }
	    catch (Throwable throwable) {
		MyLog.e(className, "closeBannerBox", throwable);
	    }
	}
	
	private ViewGroup getBannerBox() {
	    // Searches the broker's registered activity, which need not be this one; the result is
	    // null if that layout has no bannerBoxLayout.
	    return (ViewGroup) ActivityBroker.getInstance().getActivity().findViewById(MyResources.getId("bannerBoxLayout", ActivityBroker.getInstance().getActivity()));
	}
	

	/**
	 * Walks from currentPermissionsIndex to the first permission not yet granted and requests only
	 * that one, with its index as the request code. The answer arrives in
	 * onRequestPermissionsResult, which resumes the walk. If all remaining permissions are
	 * granted, permissionsEnd runs. A null list does nothing.
	 */
	private void askPermissions() {
	    if (permissions!=null) {
		//user already has asked permissions
		for (int i=currentPermissionsIndex;i<permissions.length;i++) {
		    if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				currentPermissionsIndex=i;
				ActivityCompat.requestPermissions(this, new String[]{permissions[i]}, i);
				return;
		    }
		}
		permissionsEnd();
	    }
	}
	

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionsLocal, int[] grantResults) {
	    if (permissionsLocal!=null) {
		//user already has asked permissions
		currentPermissionsIndex++;
		askPermissions();
	    }
	}
	
	
	protected void obtainPermissions(final String[] myPermissions) {
	    // The worker thread waits 2 s and then switches to the UI thread, where the list is stored
	    // and the requests begin. Below Android M nothing happens, so permissionsEnd is not
	    // called.
	    new Thread(new Runnable() {
		
		@Override
		public void run() {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
			    Thread.sleep(2000);
			}
			catch (Throwable throwable) {}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
				    permissions=myPermissions;
				    askPermissions();				
				}});
		    }
		}
	    }).start();
	}


}
