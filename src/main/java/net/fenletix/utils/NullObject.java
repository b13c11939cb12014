/*
 * Single shared placeholder object whose toString returns null rather than text.
 */
package net.fenletix.utils;

public final class NullObject {

    public static final NullObject INSTANCE = new NullObject();

    private NullObject() {
        // nothing
    }

    @Override
    public String toString() {
        return null;
    }

}
