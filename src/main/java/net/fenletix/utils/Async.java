package net.fenletix.utils;

/**
 * <h2>Async Interface</h2>
 * <p>
 * You can use this interface to interact with your ui
 * </p>
 */
public interface Async {

    /**
     * From inside your background task you can call this method to update your ui
     * <p>
     * @param result Custom Object
     */
    public void update(Object result);

}
