/*
 * Serializable class with no fields or methods of its own.
 */
package net.fenletix.utils;

import java.io.Serializable;

/**
 * <h2>Default Setting<h2>
 */
public class DefaultSetting implements Serializable {

    private static final long serialVersionUID = 1L;

}
