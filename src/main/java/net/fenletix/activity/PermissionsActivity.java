/*
 * Asks for a list of runtime permissions one at a time after a 2 s delay, then calls the
 * subclass's permissionsEnd once the walk reaches the end of the list with nothing ungranted. Each
 * request uses its list index as the request code. The result callback moves past that entry and
 * resumes the walk, whatever the answer. hasAllPermissions and getMissingPermission check the
 * current grants without requesting anything.
 */
package net.fenletix.activity;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.fenletix.utils.MyLog;

public abstract class PermissionsActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback  {

	private final String className=PermissionsActivity.class.getName();
	//permissions
	private String[] permissions;
	private int currentPermissionsIndex=0;

	protected abstract void permissionsEnd();


	private void askPermissions() {
		if (permissions!=null) {
			//user already has asked permissions
			for (int i=currentPermissionsIndex;i<permissions.length;i++) {
				if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					MyLog.w(className, "ask", "asking permission: " + permissions[i]);
					currentPermissionsIndex=i;
					ActivityCompat.requestPermissions(this, new String[]{permissions[i]}, i);
					return;
				}
			}
			MyLog.w(className, "ask", "finished");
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


	public void obtainPermissions(final String[] myPermissions) {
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
							// Resetting the index makes each call to obtainPermissions start the
							// walk from the first entry.
							currentPermissionsIndex=0;
							askPermissions();
						}});
				}
			}
		}).start();
	}

	public boolean hasAllPermissions() {
		// Also true before obtainPermissions has stored a list, because a null list has no missing
		// entry.
		return (getMissingPermission(permissions)==null);
	}

	/**
	 * Returns the first ungranted entry in array order, or null when all are granted or the array
	 * is null or empty.
	 */
	public String getMissingPermission(String[] permissionsToTest) {
		if (permissionsToTest!=null) {
			for (int i=0;i<permissionsToTest.length;i++) {
				if (ContextCompat.checkSelfPermission(this, permissionsToTest[i]) != PackageManager.PERMISSION_GRANTED) {
					return permissionsToTest[i];
				}
			}
		}
		return null;
	}




}
