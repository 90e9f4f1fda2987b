/*
 * Masks a string for logging so that only its last 4 or 8 characters are shown, with at most 32
 * leading stars.
 */
package com.htc.tetheringguard;

public class LogMask {
    private static final boolean debug = TetheringDefines.debugEnabled;
    private final static String STAR= "********************************"; // 32 stars
    public final static String maskAllButLast4(String s)
    {
        return maskAllButLast(s,4);
    }
    private static String maskAllButLast(String s, int left )
    {
        // A null string, or one no longer than the visible count, is returned unchanged.
        if ( s == null || s.length() <= left )
            return s;

        // only print "****" + last few characters
        int index = Math.min((s.length()-left),STAR.length());
        return STAR.substring(0, index) + s.substring(index);
    }
    public final static String maskAllButLast8(String s)
    {
        return maskAllButLast(s,8);
    }
}
