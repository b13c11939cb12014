package net.fenletix.various;

import android.content.Context;

/**
 * Executes View Updates
 *
 */
public interface ViewListener {

    /**
     * Updates the view
     *
     * @param object
     * @param context
     */
    void listen4Update(final Object object, final Context context);

}//interface ViewListener
