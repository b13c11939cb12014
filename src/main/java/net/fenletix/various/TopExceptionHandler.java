package net.fenletix.various;

import android.app.Activity;

import net.fenletix.utils.MyLog;

/**
 * Default uncaught-exception handler installed by every activity: logs the throwable, then hands
 * it over to the process's original default handler.
 */
public final class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String className = TopExceptionHandler.class.getName();

	private final Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Only the name of the activity is kept, for the report.
	 */
	private final String activityName;

	public TopExceptionHandler(Activity activity) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A previous TopExceptionHandler is replaced, not chained: take over its original handler.
		this.defaultHandler = current instanceof TopExceptionHandler ? ((TopExceptionHandler) current).defaultHandler : current;
		this.activityName = activity.getClass().getName();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		MyLog.e(className, "uncaughtException", activityName + ", thread " + thread.getName(), throwable);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
}
