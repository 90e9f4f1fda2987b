/*
 * Stand-in for the phone maker's HTML helper (com.htc.text.HtcHtml), which no registry serves:
 * HTML becomes a Spanned through HtcHtmlToSpannedConverter, parsed by TagSoup.
 */
package com.htc.text;

import android.graphics.drawable.Drawable;
import android.text.Spanned;

import org.ccil.cowan.tagsoup.Parser;

public final class HtcHtml {
    /** Gives the drawable for an img tag's src. */
    public interface ImageGetter {
        Drawable getDrawable(String source);
    }

    private HtcHtml() {
    }

    public static Parser getParserInstance() {
        return new Parser();
    }

    public static Spanned fromHtml(HtcHtmlToSpannedConverter converter) {
        return converter.convert();
    }
}
