/*
 * Lets callers reach an activity's file list model without depending on its concrete class.
 */
package net.telrovex.activity;

public interface FileActivityInterface {
    public FileModelInterface getFileModel();
}
