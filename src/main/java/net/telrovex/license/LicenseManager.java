/*
 * Holds one shared instance whose setActivity, setContext and doCheck methods have empty bodies
 * and do nothing when called.
 */
package net.telrovex.license;

import android.app.Activity;
import android.content.Context;

public final class LicenseManager {
	private static final LicenseManager instance=new LicenseManager();

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return(instance);
	}

	public void setActivity(Activity activity)
	{

	}

	public void setContext(Context context)
	{

	}

	public void doCheck()
	{

	}
}
