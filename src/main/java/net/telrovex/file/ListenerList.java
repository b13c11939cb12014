/*
 * Generic listener registry; fireEvent hands each listener to a FireHandler over a copy of the
 * list, so handlers may add or remove listeners during dispatch without
 * ConcurrentModificationException.
 */
package net.telrovex.file;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {

    private List<L> listenerList = new ArrayList<L>();

    public void add(L l) {
        listenerList.add(l);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy) {
            fireHandler.fireEvent(l);
        }
    }

    public void remove(L l) {
        listenerList.remove(l);
    }

    public List<L> getListenerList() {
        return listenerList;
    }

    public static interface FireHandler<L> {
        public void fireEvent(L l);
    }
}
