/*
 * Handles the system's text-selection "process text" action by copying the selected text into the
 * app's own clipboard and handing it to ClipboardManager.autoSend. The activity does its work
 * inside onCreate and finishes at once, so it never shows a screen.
 */
package net.telrovex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.fenletix.activity.PermissionsActivity;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.Startup;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.utils.MyLanguage;

public final class MyClipboardCopyActivity extends PermissionsActivity {

    private final String className = MyClipboardCopyActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Startup must run before anything else touches app singletons such as ClipboardManager,
        // since this activity can be launched cold from another app.
        Startup.getInstance().init(getApplicationContext());
        MyLanguage.set(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        processIntent();
        // Called on every path, including when processing fails, so the activity always closes
        // immediately.
        finish();
    }

    /**
     * Left empty; this activity performs no work after a permission request.
     */
    @Override
    protected void permissionsEnd() {

    }

    /**
     * Only ACTION_PROCESS_TEXT intents are acted on. Any exception is both logged and reported
     * through a notification, and is not rethrown.
     */
    private void processIntent() {
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getAction().equals(Intent.ACTION_PROCESS_TEXT)) {
                copyText();
            }
        } catch (Throwable e) {
            MyLog.e(className, "processIntent", e);
            MyLog.notification(className, "processIntent", this, e);
        }
    }

    /**
     * A missing or empty selection leaves the clipboard untouched. Otherwise the text is stored
     * first and then passed to autoSend.
     */
    private void copyText() {
        Intent intent = getIntent();
        CharSequence charSequence = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        String text = null;
        if (charSequence != null)
            text = charSequence.toString();
        if (!Miscellaneous.isEmpty(text)) {
            ClipboardManager.getInstance().setMyText(text);
            ClipboardManager.getInstance().autoSend(text);
        }
    }

}
