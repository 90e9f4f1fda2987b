/* Stand-in for the maker's framework date helpers (com.htc.text.util.HtcDateUtils): android.text.format
 * DateUtils and DateFormat. */
package com.htc.text.util;

import android.content.ContentResolver;
import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

public class HtcDateUtils {
    /** The date in the default medium form. */
    public static String getDate(ContentResolver resolver, Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static CharSequence getRelativeDateTimeString(Context context, long time, long minResolution,
            long transitionResolution, int flags) {
        return DateUtils.getRelativeDateTimeString(context, time, minResolution, transitionResolution, flags);
    }
}
