package net.fenletix.utils;

/**
 * <h2>Generic Exception</h2>
 */

public final class GenericException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     *
     * @param ex is the name Exception, is the toString() of Throwable
     */
    public GenericException(String ex) {
        super(ex);
    }

}
