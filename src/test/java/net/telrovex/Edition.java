package net.telrovex;

import android.app.Application;
import android.content.res.Resources;

/**
 * The other editions, for tests that set one in their own code (@Config(application = Edition.Pro.class)):
 * the edition is decided by the package name, and the resources stay those compiled under net.telrovex.
 */
public abstract class Edition extends Application {

	private Resources resources;

	@Override
	public Resources getResources() {
		if (resources == null) {
			Resources base = super.getResources();
			resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public int getIdentifier(String name, String type, String packageName) {
					return super.getIdentifier(name, type, "net.telrovex");
				}
			};
		}
		return resources;
	}

	/** The paid edition. */
	public static class Pro extends Edition {
		@Override
		public String getPackageName() {
			return "net.telrovex.pro";
		}
	}

	/** The Go edition. */
	public static class Go extends Edition {
		@Override
		public String getPackageName() {
			return "net.telrovex.go";
		}
	}
}
