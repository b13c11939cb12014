package net.fenletix.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import net.fenletix.text.ReplaceText;

/**
 * <h2>Date Utils</h2>
 *
 */

public final class DateUtils {

    private static final String className = DateUtils.class.getName();

    /**
     * @param date {@link Date}
     * @return string date format dd-MM-yyyy
     * @see #fromDateToString(Date, String)
     */
    public static String fromDateToString(Date date) {
        return fromDateToString(date, "dd-MM-yyyy");
    }

    /**
     *
     * @param date {@link java.sql.Date}
     * @return string date format dd-MM-yyyy
     * @see #fromDateToString(java.sql.Date, String)
     */
    public static String fromDateToString(java.sql.Date date) {
        return fromDateToString(date, "dd-MM-yyyy");
    }

    /**
     *
     * from Date to string date.
     *
     * @param date {@link Date}
     * @param pattern date pattern, as described in {@link SimpleDateFormat}
     * @return string date format according to pattern param
     * @see SimpleDateFormat
     */
    public static String fromDateToString(Date date, String pattern) {

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    /**
     *
     * from java.sql.Date to string date.
     *
     * @param date {@link java.sql.Date}
     * @param pattern date pattern, as described in {@link SimpleDateFormat}
     * @return string date format according to pattern param
     * @see SimpleDateFormat
     */
    public static String fromDateToString(java.sql.Date date, String pattern) {

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    /**
     *
     * @param date want to format, format dd/mm/yyyy
     * @param pattern date pattern, as described in {@link SimpleDateFormat}
     * @return date format according to pattern param
     * @see SimpleDateFormat
     */
    public static String format(String date, String pattern) {
        String norm = date;
        if (date != null && !"".equals(date)) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            norm = sdf.format(getGregorianCalendar(date).getTime());
        }

        return norm;
    }

    /**
     * change date format for ex "2012-10-10" to "10/10/2012".
     *
     * @param date "2012-10-10"
     * @return "10/10/2012"
     */
    public static String format(String date) {

        StringTokenizer st = new StringTokenizer(date, "-");
        StringBuilder sb = new StringBuilder();
        String year = st.nextToken();
        String month = st.nextToken();
        String day = st.nextToken();
        if (day.length() == 1) {
            sb.append("0");
        }
        sb.append(day);
        sb.append("/");
        if (month.length() == 1) {
            sb.append("0");
        }
        sb.append(month);
        sb.append("/");
        sb.append(year);

        return sb.toString();
    }

    /**
     * change date format for ex "10/10/2012" to "20121010".
     *
     * @param date "10/10/2012"
     * @return "20121010"
     */
    public static String format4DB(String date) {

        StringTokenizer st = new StringTokenizer(date, "/");
        StringBuilder sb = new StringBuilder();
        String day = st.nextToken();
        String month = st.nextToken();
        String year = st.nextToken();

        sb.append(year);
        if (month.length() == 1) {
            sb.append("0");
        }
        sb.append(month);
        if (day.length() == 1) {
            sb.append("0");
        }
        sb.append(day);

        return sb.toString();
    }

    /**
     * format string date following pattern dd-mm-yyyy, considering only leading zero
     * for day and month
     *
     * @param date "10/10/2012"
     * @return "10-10-2012"
     */
    public static String formatAddLeadingZero(String date) {

        StringTokenizer st = new StringTokenizer(date, "/");
        StringBuilder sb = new StringBuilder();
        String day = st.nextToken();
        String month = st.nextToken();
        String year = st.nextToken();

        if (day.length() == 1) {
            sb.append("0");
        }
        sb.append(day);
        sb.append("-");
        if (month.length() == 1) {
            sb.append("0");
        }
        sb.append(month);
        sb.append("-");
        sb.append(year);

        return sb.toString();
    }

    /**
     * get string date from calendar. format 10/01/2013.
     *
     * @param cal instance of {@link GregorianCalendar}
     * @return string date format 10/01/2013
     */
    public static String getDateString(GregorianCalendar cal) {

        StringBuilder sb = new StringBuilder();
        String day = getMonthDay(cal);
        String month = getMonth(cal);
        String year = getYear(cal);

        if (day.length() == 1) {
            sb.append("0");
        }
        sb.append(day);
        sb.append("/");
        if (month.length() == 1) {
            sb.append("0");
        }
        sb.append(month);
        sb.append("/");
        sb.append(year);

        return sb.toString();
    }

    /**
     * get calendar by parsing date string. date format "dd/mm/yyyy".
     *
     * @param date string date format dd/mm/yyyy
     * @return {@link GregorianCalendar} by parsing date string.
     */
    public static GregorianCalendar getGregorianCalendar(String date) {
        return getGregorianCalendar(date, "/");
    }

    /**
     * get calendar by parsing date string. date format "dd/mm/yyyy". You can set
     * the delimiter by changing the param delimiter.
     *
     * @param date string date format dd/mm/yyyy
     * @return {@link GregorianCalendar} by parsing date string.
     */
    public static GregorianCalendar getGregorianCalendar(String date, String delimiter) {

        StringTokenizer st = new StringTokenizer(date, delimiter);

        int day = Integer.valueOf(st.nextToken());
        int month = Integer.valueOf(st.nextToken());
        int year = Integer.valueOf(st.nextToken());

        GregorianCalendar cal = new GregorianCalendar();
        cal.set(year, (month - 1), day);
        cal.setFirstDayOfWeek(Calendar.MONDAY); // 1 Domenica 2 Lunedi ...

        return cal;
    }

    /**
     * get {@link GregorianCalendar} instance with actual date and time.
     *
     * @return {@link GregorianCalendar} with actual date and time
     */
    public static GregorianCalendar getGregorianCalendar() {
        return new GregorianCalendar();
    }

    /**
     * get current day without leading zero. For ex today is 2012-10-10 we have 10.
     *
     * @param cal instance of {@link GregorianCalendar}
     * @return current day without leading zero
     * @see #getMonthDay(GregorianCalendar, boolean)
     */
    public static String getMonthDay(GregorianCalendar cal) {
        return getMonthDay(cal, false);
    }

    /**
     * get current day. For ex today is 2012-10-10 we have 10.
     *
     * @param cal instance of {@link GregorianCalendar}
     * @return current day, with a leading zero below 10 if addLeadingZero is true
     */
    public static String getMonthDay(GregorianCalendar cal, boolean addLeadingZero) {

        int i = cal.get(GregorianCalendar.DAY_OF_MONTH);
        if (addLeadingZero && i < 10) {
            return String.valueOf("0" + i);
        } else {
            return String.valueOf(i);
        }
    }

    /**
     * get current week day as string. For ex today is 2012-10-10 we have 4.
     *
     * @param cal instance of {@link GregorianCalendar}
     * @return current week day as string
     */
    public static String getWeekDay(GregorianCalendar cal) {

        int i = cal.get(GregorianCalendar.DAY_OF_WEEK);
        return String.valueOf(i);
    }

    /**
     * get current month as string. For ex today is 2012-10-10 we have 10.
     *
     * @param cal instance of {@link GregorianCalendar}
     * @return current month ad string
     */
    public static String getMonth(GregorianCalendar cal) {
        return String.valueOf(cal.get(GregorianCalendar.MONTH) + 1);
    }

    /**
     * get current year. For ex today is 2012-10-10 we have 2012.
     *
     * @param cal instance of {@link GregorianCalendar}
     * @return current year ad string
     */
    public static String getYear(GregorianCalendar cal) {
        return String.valueOf(cal.get(GregorianCalendar.YEAR));
    }

    /**
     * get day from date following date format yyyy-MM-dd. For ex 2013-05-01 return
     * 01.
     *
     * @param date date following date format yyyy-MM-dd
     * @return day from date
     */
    public static String getDayFromDateUS(String date) {
        // dataUS 2013-05-01
        int lastIndex = date.lastIndexOf("-");
        return date.substring((lastIndex + 1));
    }

    /**
     * get month from date following date format yyyy-MM-dd.
     *
     * @param date date following date format yyyy-MM-dd
     * @return month from date
     */
    public static String getMonthFromDateUS(String date) {
        // dataUS 2013-05-01
        int lastIndex = date.lastIndexOf("-");
        int firstIndex = date.indexOf("-");
        return date.substring((firstIndex + 1), lastIndex);
    }

    /**
     * get year from date following date format yyyy-MM-dd.
     *
     * @param date date following date format yyyy-MM-dd
     * @return year from date
     */
    public static String getYearFromDateUS(String date) {
        // dataUS 2013-05-01
        int firstIndex = date.indexOf("-");
        return date.substring(0, firstIndex);
    }

    /**
     * get day from date following date format dd/mm/yyyy.
     *
     * @param date date following date format dd/mm/yyyy
     * @return day from date
     */
    public static String getDayFromDate(String date) {
        // data 01/05/2013
        int firstIndex = date.indexOf("/");
        return date.substring(0, firstIndex);
    }

    /**
     * get month from date following date format dd/mm/yyyy.
     *
     * @param date date following date format dd/mm/yyyy
     * @return month from date
     */
    public static String getMonthFromDate(String date) {
        // data 01/05/2013
        int lastIndex = date.lastIndexOf("/");
        int firstIndex = date.indexOf("/");
        return date.substring((firstIndex + 1), lastIndex);
    }

    /**
     * get year from date following date format dd/mm/yyyy.
     *
     * @param date date following date format dd/mm/yyyy
     * @return year from date
     */
    public static String getYearFromDate(String date) {
        // data 01/05/2013
        int lastIndex = date.lastIndexOf("/");
        return date.substring((lastIndex + 1));
    }

    /**
     * get hour by date time, following replay date time format
     * example 01-07-2014 12:00:01.345
     *
     * @param dt replay date time
     * @return hour by date time, following replay date time format
     */
    public static String getHoursFromDateTime(String dt) {
        // 12:00:01.345
        int i = dt.indexOf(" ");
        String s = dt.substring((i + 1), dt.indexOf(":", i));
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * get minutes by date time, following replay date time format
     * example 01-07-2014 12:00:01.345
     *
     * @param dt replay date time
     * @return minutes by date time, following replay date time format
     */
    public static String getMinutesFromDateTime(String dt) {
        // 12:00:01.345
        String s = dt.substring((dt.indexOf(":") + 1), dt.lastIndexOf(":"));
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * get seconds by date time, following replay date time format
     * example 01-07-2014 12:00:01.345
     *
     * @param dt replay date time
     * @return seconds by date time, following replay date time format
     */
    public static String getSecondsFromDateTime(String dt) {
        // 12:00:01.345
        String s = dt.substring((dt.lastIndexOf(":") + 1), dt.lastIndexOf("."));
        if (s.length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * get milliseconds by date time, following replay date time format
     * example 01-07-2014 12:00:01.345
     *
     * @param dt replay date time
     * @return milliseconds by date time, following replay date time format
     */
    public static String getMSecondsFromDateTime(String dt) {
        // 12:00:01.345
        return dt.substring((dt.lastIndexOf(".") + 1));
    }

    /**
     * get difference between to calendars (Calendar.DAY, Calendar.MONTH and
     * Calendar.YEAR). element 0 = Calendar.DAY 1 = Calendar.MONTH 2 =
     * Calendar.YEAR 3 = 1 if cal2 is after cal1, else 0
     *
     * @param cal1 first day
     * @param cal2 second day
     * @return days, months and years between the two calendars, plus the order flag
     */
    public static int[] elapsed(GregorianCalendar cal1, GregorianCalendar cal2) {
        GregorianCalendar later, earlier;
        int swapped;
        if (cal2.after(cal1)) {
            later = (GregorianCalendar) (cal2.clone());
            earlier = (GregorianCalendar) (cal1.clone());
            swapped = 1;
        } else {
            later = (GregorianCalendar) (cal1.clone());
            earlier = (GregorianCalendar) (cal2.clone());
            swapped = 0;
        }

        int yearSpread, monthSpread, daySpread;
        int d1 = earlier.get(Calendar.DATE);
        int m1 = earlier.get(Calendar.MONTH) + 1;
        int y1 = earlier.get(Calendar.YEAR);

        int d2 = later.get(Calendar.DATE);
        int m2 = later.get(Calendar.MONTH) + 1;
        int y2 = later.get(Calendar.YEAR);

        yearSpread = y2 - y1;
        monthSpread = m2 - m1;
        if (monthSpread < 0) {
            monthSpread += 12;
            yearSpread -= 1;
        }

        daySpread = d2 - d1;
        if (daySpread < 0) {
            // days borrowed from the month before the later date, from the earlier day (at most that month's length)
            GregorianCalendar monthBefore = (GregorianCalendar) (later.clone());
            monthBefore.add(Calendar.MONTH, -1);
            int monthLength = monthBefore.getActualMaximum(Calendar.DATE);
            daySpread = d2 + monthLength - Math.min(d1, monthLength);
            monthSpread -= 1;
            if (monthSpread < 0) {
                monthSpread += 12;
                yearSpread -= 1;
            }
        }

        int[] elapsed = new int[4];
        elapsed[0] = daySpread;
        elapsed[1] = monthSpread;
        elapsed[2] = yearSpread;
        elapsed[3] = swapped;

        return elapsed;
    }

    /**
     * time extension of the current date and time, like ".2011-09-09.16-51-25"
     *
     * @return time extension ad string with char dot
     * @see #getExtension(Calendar)
     */
    public static final String getTimeExtension() {

        Calendar cal = Calendar.getInstance();
        return getExtension(cal);
    }

    /**
     * get time extension by date
     *
     * @param date date as milliseconds
     * @return time extension
     * @see #getExtension(Calendar)
     */
    public static final String getTimeExtension(long date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date));
        return getExtension(cal);
    }

    /**
     * get calendar extension. For ex .2013-05-23.16-23-43 and e.g .2013-05-01.09-02-09
     *
     * @param cal {@link Calendar} instance
     * @return calendar extension
     */
    private static String getExtension(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        sb.append(".");
        sb.append(String.valueOf(cal.get(GregorianCalendar.YEAR)));
        sb.append("-");
        int i = cal.get(GregorianCalendar.MONTH) + 1;
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        sb.append("-");
        i = cal.get(GregorianCalendar.DATE);
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        sb.append(".");

        i = cal.get(GregorianCalendar.HOUR_OF_DAY);
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        sb.append("-");
        i = cal.get(GregorianCalendar.MINUTE);
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        sb.append("-");
        i = cal.get(GregorianCalendar.SECOND);
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        return sb.toString();
    }

    /**
     * transform date as milliseconds to string array: dates[0] is the time
     * 'HH:mm:ss', dates[1] is the date 'yyyy-MM-dd'.
     *
     * @param milliseconds date as milliseconds
     * @return string array with time and date
     * @see #getTimeExtension() for extension help
     */
    public static String[] transformDate(String milliseconds) {

        String[] dates = new String[2]; // dates[0] = hour 15:12:23 dates[1] =
        // 2011-07-04

        dates[0] = "";
        dates[1] = "";

        String calendar = getTimeExtension(Long.valueOf(milliseconds)); // ".2011-09-09.16-51-25"

        int lastIndex = calendar.lastIndexOf(".");
        // hour 15:12:23 dates[1] = 2011-07-04
        dates[0] = ReplaceText.replace(calendar.substring(lastIndex + 1), "-", ":");
        dates[1] = calendar.substring(1, lastIndex);

        return dates;
    }

    /**
     * returns date and time. The format is =
     *
     * <pre>
     * yyyy-MM-dd HH:mm:ss,S
     * </pre>
     *
     * @return date and time as string
     */
    public static String getDateAndTime() {

        Calendar cal = GregorianCalendar.getInstance();

        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(cal.get(GregorianCalendar.YEAR)));
        sb.append("-");
        int i = cal.get(GregorianCalendar.MONTH) + 1;
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        sb.append("-");
        i = cal.get(GregorianCalendar.DATE);
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        sb.append(" ");

        i = cal.get(GregorianCalendar.HOUR_OF_DAY);
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        sb.append(":");
        i = cal.get(GregorianCalendar.MINUTE);
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        sb.append(":");
        i = cal.get(GregorianCalendar.SECOND);
        if (i < 10) {
            sb.append("0");
        }
        sb.append(String.valueOf(i));
        sb.append(",");
        sb.append(String.valueOf(cal.get(GregorianCalendar.MILLISECOND)));

        return sb.toString();
    }

    /**
     * moves the calendar by amount days until it lands on the given day of week
     *
     * @return true if the calendar was moved, else false
     */
    public static boolean move(Calendar calendar, int dayOfWeek,int amount) {
        boolean moved = false;
        int actualDay = calendar.get(Calendar.DAY_OF_WEEK);
        while (actualDay != dayOfWeek) {
            calendar.add(Calendar.DAY_OF_MONTH, amount);
            actualDay = calendar.get(Calendar.DAY_OF_WEEK);
            moved = true;
        }
        return moved;
    }

    /**
     *
     * @param date i want to try move by day ahead --i.e 2013-07-01
     * @param target i want that "date" touch --i.e 2013-07-04
     * @param amount move forward step like 1 or move backward like -1
     * @return true if "date" had to be moved to reach the week day of "target", else false
     */
    public static boolean move(Calendar date, Calendar target,int amount) {
        int targetDayOfWeek = target.get(Calendar.DAY_OF_WEEK);
        return move(date,targetDayOfWeek,amount);
    }

    public static String ms2ViewTime(int milliseconds,int view,boolean leadingZero) {
        int rs = (milliseconds / 1000) % 60;	//seconds
        int rm = (milliseconds / (1000*60)) % 60; //minutes
        int rh = milliseconds / (1000 * 60 * 60); //hour

        StringBuilder sb = new StringBuilder();

        if (rh > 0) {
            if (rh < 10 && leadingZero) {
                sb.append("0");
            }
            sb.append(rh);
            sb.append(":");
        }else if (view > 2) {
            sb.append("00:");
        }
        if (rm > 0 || rh > 0) {
            if (rm < 10 && leadingZero) {
                sb.append("0");
            }
            sb.append(rm);
            sb.append(":");
        } else if (view > 1) {
            sb.append("00:");
        }
        if (rs < 10 && leadingZero) {
            sb.append("0");
        }
        sb.append(rs);

        return sb.toString();
    }

    public static String ms2ViewTime(int milliseconds,int view) {
        return ms2ViewTime(milliseconds, view, true);
    }

    /**
     *
     * @param percentual progress done so far, as percentage
     * @param startDate when the work started
     * @return estimated remaining time like "1h 2m 3s", or null if it can't be estimated
     */
    public static String getRemainTime(double percentual,Date startDate) {
        if (percentual > 0 && startDate != null) {
            Date today = new Date();

            long elapsedTime = today.getTime() - startDate.getTime();

            if (elapsedTime > 0) {
                // 300:100=x:(100-100)
                double remainPercentual = (double)(100*elapsedTime)/percentual - (double)elapsedTime;
                remainPercentual = Math.max(remainPercentual, 0);
                StringBuilder msg = new StringBuilder();
                if (remainPercentual >= 1) {
                    long remainMs = (long)remainPercentual;
                    long hours = remainMs / (1000L * 60 * 60);
                    String timeView = ms2ViewTime((int)(remainMs % (1000L * 60 * 60)), 1, false);
                    if (hours > 0) {
                        timeView = hours + ":" + (timeView.contains(":") ? timeView : "0:" + timeView);
                    }
                    if (timeView.split(":").length - 1 >= 2) { //2 times means over one hour
                        int firstSemicolon = timeView.indexOf(":");
                        timeView = timeView.substring(0,firstSemicolon) + "h " + timeView.substring(firstSemicolon+1);
                    }
                    timeView = ReplaceText.replace(timeView, ":", "m ");
                    if (!"0".equals(timeView)) { msg.append(timeView).append("s"); }
                }
                return msg.toString();
            }
        }
        return null;
    }

}
