/*
 * Unchecked exception carrying only a message, thrown without needing a throws clause.
 */
package net.fenletix.utils;

public final class NotImplementedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotImplementedException(final String message) {
        super(message);
    }

}
