package net.telrovex.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenletix.file.MyFileName;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.filebrowser.FileBrowserFilesModel;
import net.telrovex.notification.NotificationAppsAdapter;
import net.telrovex.notification.NotificationManager;
import net.telrovex.utils.Utils;

/**
 * Lists the installed apps, one row each, with a switch saying whether the app's notifications
 * are sent to the paired devices. The switches read and write NotificationManager's per-package
 * setting.
 */
public final class NotificationActivityModelOut {

    private final String className = this.getClass().getName();
    private Activity activity;
    private AppCompatEditText notificationOutFilterText;
    private RecyclerView notificationOutRecycler;
    private NotificationAppsAdapter notificationAppsAdapter;
    /**
     * Every listed app, unfiltered. Stays empty until the background load has finished.
     */
    private List<File> apps = new ArrayList<File>();

    public NotificationActivityModelOut(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * The app list is read on a background thread, because reading every app name takes a while;
     * the adapter starts empty and is filled on the UI thread.
     */
    public void init()
    {
        try
        {
            notificationOutFilterText = (AppCompatEditText)activity.findViewById(MyResources.getId("notificationOutFilterText", activity));
            notificationOutRecycler = (RecyclerView)activity.findViewById(MyResources.getId("notificationOutRecycler", activity));
            notificationOutRecycler.setLayoutManager(new LinearLayoutManager(activity));
            notificationAppsAdapter = new NotificationAppsAdapter(new ArrayList<File>(), activity);
            notificationOutRecycler.setAdapter(notificationAppsAdapter);

            notificationOutFilterText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Same rule as the incoming page: without a key event IME_ACTION_NEXT or Done
                    // filters, with one IME_ACTION_DONE or an Enter key-down does.
                    if (event != null)
                    {
                        if (actionId == EditorInfo.IME_ACTION_DONE || ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)))
                        {
                            Utils.hideKeyboard(activity);
                            filter();
                            return true;
                        }
                    }
                    else
                    {
                        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            Utils.hideKeyboard(activity);
                            filter();
                            return true;
                        }
                    }
                    return false;
                }
            });

            new Thread(new Runnable()
            {
                public void run()
                {
                    final List<File> installedApps = FileBrowserFilesModel.getInstalledApps(activity);
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            apps = installedApps;
                            filter();
                        }
                    });
                }
            }).start();
        }
        catch (Throwable e)
        {
            MyLog.e(className, "init", e);
        }
    }

    /**
     * Shows the apps whose name contains the filter text, ignoring case; an empty filter shows
     * them all.
     */
    public void filter()
    {
        String filter = notificationOutFilterText.getText().toString().trim().toUpperCase();
        List<File> apps2Show = apps;
        if (!Miscellaneous.isEmpty(filter))
        {
            apps2Show = new ArrayList<File>();
            for (int i = 0; i < apps.size(); i++)
            {
                if (((MyFileName)apps.get(i)).getMyName().toUpperCase().contains(filter))
                {
                    apps2Show.add(apps.get(i));
                }
            }
        }
        notificationAppsAdapter.setApps(apps2Show);
        notificationAppsAdapter.notifyDataSetChanged();
    }

    public void enableAll()
    {
        setAll(true);
    }

    public void disableAll()
    {
        setAll(false);
    }

    /**
     * Sets every listed app, filtered or not, and saves the settings once.
     */
    private void setAll(boolean enabled)
    {
        HashMap<String, Boolean> settings = NotificationManager.getInstance().getSettings();
        for (int i = 0; i < apps.size(); i++)
        {
            settings.put(((MyFileName)apps.get(i)).getPackageName(), enabled);
        }
        NotificationManager.getInstance().saveSettings();
        notificationAppsAdapter.notifyDataSetChanged();
    }
}
