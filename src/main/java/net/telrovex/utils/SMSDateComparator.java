/*
 * Orders MySMS objects by the natural order of their dates, using compareTo.
 */
package net.telrovex.utils;

import java.util.Comparator;

import net.telrovex.sms.MySMS;

public final class SMSDateComparator implements Comparator<MySMS> {

    @Override
    public int compare(MySMS a, MySMS b){
        return a.getDate().compareTo(b.getDate());
    }
}
