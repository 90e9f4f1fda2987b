/* Stand-in for the maker's framework indexer (com.htc.widget.HtcAlphabetIndexer): android.widget.AlphabetIndexer
 * over the letters A to Z. */
package com.htc.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;

public class HtcAlphabetIndexer extends AlphabetIndexer {
    public HtcAlphabetIndexer(Context context, Cursor cursor, int sortedColumnIndex) {
        super(cursor, sortedColumnIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }
}
