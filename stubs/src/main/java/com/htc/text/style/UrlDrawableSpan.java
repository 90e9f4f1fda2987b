/* Stand-in for the maker's framework image span (com.htc.text.style.UrlDrawableSpan): an ImageSpan showing a
 * drawable that loads from a URL, with that URL as its source. */
package com.htc.text.style;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class UrlDrawableSpan extends ImageSpan {
    public UrlDrawableSpan(Drawable drawable, String url) {
        super(drawable, url);
    }
}
