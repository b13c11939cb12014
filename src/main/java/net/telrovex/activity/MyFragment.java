/*
 * Base fragment that turns a click on a view into a call to buttonClick, using the view's resource
 * entry name as the button name, so subclasses can dispatch on id names rather than numeric ids.
 */
package net.telrovex.activity;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.fenletix.utils.MyLog;

public abstract class MyFragment extends Fragment {
    /**
     * A null container is ignored. The name comes from the clicked view's id, so a view without a
     * resource id makes getResourceEntryName throw; that case is caught and only logged.
     */
    protected void setOnButtonClick(final View container) {
        if (container != null)
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String buttonName = v.getResources().getResourceEntryName(v.getId());
                        buttonClick(v, buttonName);
                    } catch (Throwable e) {
                        MyLog.e("MyFragment", "setOnButtonClick", e);
                    }
                }
            });
    }

    protected abstract void buttonClick(View view, String buttonName);


}
