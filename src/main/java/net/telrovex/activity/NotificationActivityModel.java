/*
 * Drives the notification screen's frame: a back button, a two-tab pager holding the incoming and
 * outgoing settings fragments, and a popup menu of bulk actions. init must run once the activity's
 * views exist, since setLayout looks every view up by resource name. The fragments report
 * themselves back through the two setters, and the menu's enable-all and disable-all items go to
 * the outgoing fragment's model when it exists. Tab icons are tinted with a theme colour and
 * dimmed when unselected, and the menu button shows only on the outgoing tab.
 */
package net.telrovex.activity;

import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.setting.SettingManager;
import net.telrovex.view.ViewPagerAdapter;

public final class NotificationActivityModel implements PopupMenu.OnMenuItemClickListener {

    private final String className = this.getClass().getName();
    private NotificationActivity activity;
    private TabLayout tabLayout;
    private NotificationActivityFragmentIn notificationActivityFragmentIn;
    private NotificationActivityFragmentOut notificationActivityFragmentOut;
    /**
     * Toolbar menu button, hidden while the first tab is selected.
     */
    private View actionContextualMenu;
    /**
     * Built by createMenu during setLayout and shown from buttonClick; null before init.
     */
    private PopupMenu toolbarMenu;

    public NotificationActivityModel(NotificationActivity activity)
    {
        this.activity = activity;
    }

    public void init()
    {
        setLayout();
    }

    private void setLayout()
    {
        View actionBack = activity.findViewById(MyResources.getId("action_notifications_back", activity));
        setOnButtonClick(actionBack);
        ViewPager viewPager = (ViewPager)activity.findViewById(MyResources.getId("notificationPager", activity));
        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(activity.getSupportFragmentManager());
        notificationActivityFragmentIn = new NotificationActivityFragmentIn();
        notificationActivityFragmentOut = new NotificationActivityFragmentOut();
        // Pages are added in order, so index 0 is the incoming page and index 1 the outgoing page;
        // the getTabAt(0) and getTabAt(1) calls below rely on this.
        vpAdapter.addFragment(notificationActivityFragmentIn, MyResources.getString("notifications_in_title", activity));
        vpAdapter.addFragment(notificationActivityFragmentOut, MyResources.getString("notifications_out_title", activity));
        viewPager.setAdapter(vpAdapter);
        tabLayout = (TabLayout)activity.findViewById(MyResources.getId("notificationTabs", activity));
        // Tabs are generated from the adapter's pages and titles, so the adapter must be filled
        // before this call.
        tabLayout.setupWithViewPager(viewPager);
        // With two tabs the limit is 2, more than the single neighbour a two-page pager has, so
        // neither fragment's view is torn down when switching tabs.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
        tabLayout.getTabAt(0).setIcon(MyResources.getDrawable("notifications_in_white", activity));
        tabLayout.getTabAt(1).setIcon(MyResources.getDrawable("notifications_out_white", activity));
        // Titles are blanked rather than removed, leaving icon-only tabs.
        if (SettingManager.getInstance().get().isHideTabTitle())
        {
            for(int i = 0; i < tabLayout.getTabCount(); i++)
            {
                tabLayout.getTabAt(i).setText("");
            }
        }
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true the attribute is followed to its final value, and typedValue.data
        // then holds the colour int.
        activity.getTheme().resolveAttribute(MyResources.getAttr("tabSelectedTextColor", activity), typedValue, true);
        int tabIconColor = typedValue.data;
        // SRC_IN keeps each icon's shape but replaces its colours with the resolved tint.
        tabLayout.getTabAt(0).getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
        // The selection listener is only added after this, so the starting alpha has to be set
        // directly.
        setTabIconsOpacity();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                contextualMenuVisibility();
                // The selected tab gets full opacity; unselected ones get 178 of 255, about 70%.
                if (tab.getIcon() != null) { tab.getIcon().setAlpha(255); }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                if (tab.getIcon() != null) { tab.getIcon().setAlpha(178); }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
        actionContextualMenu = activity.findViewById(MyResources.getId("actionContextualMenu", activity));
        setOnButtonClick(actionContextualMenu);
        // toolbarMenu is built here, before any click can reach the show call in buttonClick.
        createMenu(actionContextualMenu);
        contextualMenuVisibility();
    }

    public void setNotificationFragmentIn(NotificationActivityFragmentIn notificationActivityFragmentIn)
    {
        this.notificationActivityFragmentIn = notificationActivityFragmentIn;
    }

    public void setNotificationFragmentOut(NotificationActivityFragmentOut notificationActivityFragmentOut)
    {
        this.notificationActivityFragmentOut = notificationActivityFragmentOut;
    }

    /**
     * Public so callers can resync alpha with the selected position; tabs or icons that are null
     * are skipped, and nothing happens before setLayout sets tabLayout.
     */
    public void setTabIconsOpacity()
    {
        if (tabLayout != null)
        {
            for (int i = 0; i < tabLayout.getTabCount(); i++)
            {
                if (tabLayout.getTabAt(i) != null && tabLayout.getTabAt(i).getIcon() != null)
                {
                    if (tabLayout.getSelectedTabPosition() == i) { tabLayout.getTabAt(i).getIcon().setAlpha(255); }
                    else { tabLayout.getTabAt(i).getIcon().setAlpha(178); }
                }
            }
        }
    }

    /**
     * Each click forwards the view's resource entry name as the tag, so handlers compare against
     * id names; a view with no resource id throws, and the error is logged instead of propagated.
     */
    public void setOnButtonClick(View view)
    {
        if (view != null)
        {
            view.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        buttonClick(v, v.getResources().getResourceEntryName(v.getId()));
                    }
                    catch (Throwable e)
                    {
                        MyLog.e(className, "setOnButtonClick", e);
                    }
                }
            });
        }
    }

    public void buttonClick(View view, String tag)
    {
        if (view == null) { view = activity.findViewById(MyResources.getId(tag, activity)); }

        if ("action_notifications_back".equals(tag))
        {
            activity.finish();
        }
        else if ("actionContextualMenu".equals(tag))
        {
            toolbarMenu.show();
        }
    }

    private void createMenu(View view)
    {
        // The popup is anchored to the menu button but built with the activity held by
        // ActivityBroker rather than this model's activity field.
        toolbarMenu = new PopupMenu(ActivityBroker.getInstance().getActivity(), view);
        MenuInflater menuInflater = toolbarMenu.getMenuInflater();
        menuInflater.inflate(MyResources.getMenu("notification_activity_menu", activity), toolbarMenu.getMenu());
        toolbarMenu.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Both items return true even when the outgoing model is not built yet; in that case
        // nothing changes.
        if (item.getItemId() == MyResources.getId("notificationsEnableAll", activity))
        {
            if (notificationActivityFragmentOut.getNotificationActivityModelOut() != null) { notificationActivityFragmentOut.getNotificationActivityModelOut().enableAll(); }
            return true;
        }
        else if (item.getItemId() == MyResources.getId("notificationsDisableAll", activity))
        {
            if (notificationActivityFragmentOut.getNotificationActivityModelOut() != null) { notificationActivityFragmentOut.getNotificationActivityModelOut().disableAll(); }
            return true;
        }
        return false;
    }

    private void contextualMenuVisibility()
    {
        // Relies on tab 0 being the incoming page; the bulk actions only touch the outgoing model,
        // so the button is hidden there.
        if (tabLayout.getTabAt(0).isSelected()) { actionContextualMenu.setVisibility(View.GONE); }
        else { actionContextualMenu.setVisibility(View.VISIBLE); }
    }
}
