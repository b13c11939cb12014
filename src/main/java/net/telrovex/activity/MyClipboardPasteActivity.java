/*
 * Answers the text-selection "process text" action by returning the app's stored clipboard text as
 * the replacement text, then finishes without showing a screen. It is the counterpart of the copy
 * activity and reads the value that activity stores through ClipboardManager.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.fenletix.activity.PermissionsActivity;
import net.fenletix.utils.MyLog;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.Startup;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.utils.MyLanguage;

public final class MyClipboardPasteActivity extends PermissionsActivity {

    private final String className = MyClipboardPasteActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Startup.getInstance().init(getApplicationContext());
        MyLanguage.set(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        processIntent();
        // finish() runs after processIntent(), so any result set by pasteText() is delivered to
        // the calling app.
        finish();
    }

    @Override
    protected void permissionsEnd() {
    }

    /**
     * Errors are logged and also raised as a notification; the activity still finishes afterwards.
     */
    private void processIntent() {
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getAction().equals(Intent.ACTION_PROCESS_TEXT)) {
                pasteText();
            }
        } catch (Throwable e) {
            MyLog.e(className, "processIntent", e);
            MyLog.notification(className, "processIntent", this, e);
        }
    }

    /**
     * When no text is stored, no result is set, so the caller receives Android's default
     * RESULT_CANCELED and its selection stays as it was.
     */
    private void pasteText() {
        String text = ClipboardManager.getInstance().getMyText();
        if (text!=null) {
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_PROCESS_TEXT, text);
            setResult(Activity.RESULT_OK, intent);
        }
    }


}
