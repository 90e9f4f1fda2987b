/*
 * Stand-in for the phone maker's HTML-to-Spanned converter (com.htc.text.HtcHtmlToSpannedConverter),
 * which no registry serves: a SAX handler over TagSoup that turns br, p, b, i, a, font and img into
 * text and spans, with the tag hooks protected so that callers can restyle them.
 */
package com.htc.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import com.htc.text.style.HtcURLSpan;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Turns the HTML source into styled text by running the given TagSoup parser with this object as
 * its SAX handler, every callback writing into the one builder that convert() returns, so a second
 * convert() appends a second copy to the same text. Opening b, i, a and font tags leave a
 * zero-length marker at the builder's end. The matching closing tag swaps the newest marker of
 * that kind for a real span over the text written since, and drops it if nothing was written. The
 * p, div and br tags add line breaks, img adds its drawable, and any other tag goes to the
 * optional tag handler.
 */
public class HtcHtmlToSpannedConverter implements ContentHandler {
    private final String mSource;
    private final HtcHtml.ImageGetter mImageGetter;
    private final Html.TagHandler mTagHandler;
    private final Parser mReader;
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();

    public HtcHtmlToSpannedConverter(String source, HtcHtml.ImageGetter imageGetter,
            Html.TagHandler tagHandler, Parser parser) {
        mSource = source;
        mImageGetter = imageGetter;
        mTagHandler = tagHandler;
        mReader = parser;
    }

    public Spanned convert() {
        mReader.setContentHandler(this);
        try {
            mReader.parse(new InputSource(new StringReader(mSource)));
        } catch (IOException | SAXException e) {
            throw new RuntimeException(e);
        }
        return mBuilder;
    }

    /** Bold, italic, font and link markers: zero-length spans where the tag opened. */
    private static class Bold {
    }

    private static class Italic {
    }

    public static class Font {
        public String mColor;
        public String mFace;

        public Font(String color, String face) {
            mColor = color;
            mFace = face;
        }
    }

    public static class Href {
        public String mHref;

        public Href(String href) {
            mHref = href;
        }
    }

    protected static Object getLast(Spanned text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        return objs.length == 0 ? null : objs[objs.length - 1];
    }

    private static void start(SpannableStringBuilder text, Object mark) {
        int len = text.length();
        text.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
    }

    /** Replaces the last marker of the kind by span over the text written since it. */
    private static void end(SpannableStringBuilder text, Class kind, Object span) {
        int len = text.length();
        Object obj = getLast(text, kind);
        int where = text.getSpanStart(obj);
        text.removeSpan(obj);
        if (where != len && where >= 0) {
            text.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static void paragraph(SpannableStringBuilder text) {
        int len = text.length();
        if (len > 0 && text.charAt(len - 1) != '\n') {
            text.append('\n');
        }
    }

    protected void startFont(SpannableStringBuilder text, Attributes attributes) {
        start(text, new Font(attributes.getValue("", "color"), attributes.getValue("", "face")));
    }

    protected void endFont(SpannableStringBuilder text) {
        int len = text.length();
        Object obj = getLast(text, Font.class);
        int where = text.getSpanStart(obj);
        text.removeSpan(obj);
        if (where == len || where < 0) {
            return;
        }
        Font f = (Font) obj;
        if (f.mColor != null) {
            try {
                text.setSpan(new ForegroundColorSpan(Color.parseColor(f.mColor)), where, len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IllegalArgumentException e) {
                // an unknown colour leaves the text as it is
            }
        }
        if (f.mFace != null) {
            text.setSpan(new TypefaceSpan(f.mFace), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    protected void startA(SpannableStringBuilder text, Attributes attributes) {
        start(text, new Href(attributes.getValue("", "href")));
    }

    protected void endA(SpannableStringBuilder text) {
        Object obj = getLast(text, Href.class);
        String href = obj == null ? null : ((Href) obj).mHref;
        if (href == null) {
            text.removeSpan(obj);
        } else {
            end(text, Href.class, new HtcURLSpan(href));
        }
    }

    /** An image takes one U+FFFC character under an ImageSpan of the getter's drawable. */
    protected void startImg(SpannableStringBuilder text, Attributes attributes, HtcHtml.ImageGetter img) {
        String src = attributes.getValue("", "src");
        Drawable d = img == null ? null : img.getDrawable(src);
        if (d == null) {
            return;
        }
        int len = text.length();
        text.append('\uFFFC');
        text.setSpan(new ImageSpan(d, src), len, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void handleStartTag(String tag, Attributes attributes) {
        if (tag.equalsIgnoreCase("p") || tag.equalsIgnoreCase("div")) {
            paragraph(mBuilder);
        } else if (tag.equalsIgnoreCase("b") || tag.equalsIgnoreCase("strong")) {
            start(mBuilder, new Bold());
        } else if (tag.equalsIgnoreCase("i") || tag.equalsIgnoreCase("em")) {
            start(mBuilder, new Italic());
        } else if (tag.equalsIgnoreCase("a")) {
            startA(mBuilder, attributes);
        } else if (tag.equalsIgnoreCase("font")) {
            startFont(mBuilder, attributes);
        } else if (tag.equalsIgnoreCase("img")) {
            startImg(mBuilder, attributes, mImageGetter);
        } else if (mTagHandler != null) {
            mTagHandler.handleTag(true, tag, mBuilder, mReader);
        }
    }

    private void handleEndTag(String tag) {
        if (tag.equalsIgnoreCase("br")) {
            mBuilder.append('\n');
        } else if (tag.equalsIgnoreCase("p") || tag.equalsIgnoreCase("div")) {
            paragraph(mBuilder);
        } else if (tag.equalsIgnoreCase("b") || tag.equalsIgnoreCase("strong")) {
            end(mBuilder, Bold.class, new StyleSpan(Typeface.BOLD));
        } else if (tag.equalsIgnoreCase("i") || tag.equalsIgnoreCase("em")) {
            end(mBuilder, Italic.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("a")) {
            endA(mBuilder);
        } else if (tag.equalsIgnoreCase("font")) {
            endFont(mBuilder);
        } else if (mTagHandler != null) {
            mTagHandler.handleTag(false, tag, mBuilder, mReader);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        handleStartTag(localName, attributes);
    }

    public void endElement(String uri, String localName, String qName) {
        handleEndTag(localName);
    }

    /** Runs of white space become one blank, and none follows a line end or another blank. */
    public void characters(char[] ch, int start, int length) {
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                int len = mBuilder.length();
                char prev = len == 0 ? '\n' : mBuilder.charAt(len - 1);
                if (prev != ' ' && prev != '\n') {
                    mBuilder.append(' ');
                }
            } else {
                mBuilder.append(c);
            }
        }
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startPrefixMapping(String prefix, String uri) {
    }

    public void endPrefixMapping(String prefix) {
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    public void processingInstruction(String target, String data) {
    }

    public void skippedEntity(String name) {
    }
}
