/*
 * Base fragment that sends a view's clicks to one abstract handler. The handler receives the
 * resource entry name of the clicked view's id, so subclasses can choose an action by name. Any
 * error while resolving the name or handling the click is logged instead of thrown.
 */
package net.fenletix.various;

import android.view.View;

import androidx.fragment.app.Fragment;

import net.fenletix.utils.MyLog;

public abstract class MyFragment extends Fragment {

    private final String className = this.getClass().getName();

    /**
     * Sets OnClickListener
     *
     * @param view
     */
    protected void setOnButtonClick(final View view) {

        if (view != null) {

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    try {

                        // Gives the bare id name, for example "save" for R.id.save. It throws for
                        // a view without a resource id, and that case lands in the catch below.
                        final String idName = view.getResources().getResourceEntryName(view.getId());

                        buttonClick(view, idName);

                    } catch (Throwable e) {

                        MyLog.e(className, "setOnButtonClick", e);

                    }//catch

                }
            });

        }//if

    }//setOnButtonClick()

    /**
     * Runs on the main thread for each click on a view wired through setOnButtonClick.
     */
    protected abstract void buttonClick(final View v, final String idName);

}//class MyFragment
