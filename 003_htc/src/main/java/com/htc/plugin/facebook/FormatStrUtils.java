/*
 * Turns a Facebook message into styled, clickable rich text and appends it to the caller's
 * SpannableStringBuilder. formatStr first writes the author name, and optionally the target name,
 * as bold user-link spans. For notifications or new messages it then appends the remaining fields
 * directly, with size and colour spans. Otherwise it builds an HTML string in the shared static
 * buffer sMediaBuffer and parses it with an anonymous HtcHtmlToSpannedConverter whose font, anchor
 * and image handlers swap in Facebook-specific spans. formatStr is synchronized on the class, so
 * only one call at a time uses that buffer.
 */
package com.htc.plugin.facebook;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.htc.plugin.facebook.graphics.drawable.RemoteUrlDrawable;
import com.htc.plugin.facebook.text.style.FacebookAlbumLinkSpan;
import com.htc.plugin.facebook.text.style.FacebookDeepLinkSpan;
import com.htc.plugin.facebook.text.style.FacebookUserLinkSpan;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.FacebookEngine;
import com.htc.socialnetwork.facebook.R;
import com.htc.text.HtcHtml;
import com.htc.text.HtcHtmlToSpannedConverter;
import com.htc.text.style.HtcURLSpan;
import com.htc.text.style.UrlDrawableSpan;
import com.htc.text.util.HtcLinkify;

import org.xml.sax.Attributes;

public class FormatStrUtils {
    /**
     * Separates the names from the content, and replaces non-breaking spaces in descriptions.
     */
    private static final CharSequence BLANK_CHAR = " ";
    private static final CharSequence LINE_FEED_CHAR = "\n";
    /**
     * Ends each section of the long-form HTML; the last one is trimmed before parsing.
     */
    private static final CharSequence LINE_FEED_TAG = "<br />";
    /**
     * The Unicode object replacement character, which gives an image span one character to cover.
     */
    private static final CharSequence NOT_A_CHAR = "\uFFFC";
    
    /**
     * HTML buffer shared by every call: created lazily in formatStr and emptied before each
     * long-form build.
     */
    private static StringBuilder sMediaBuffer = null;
    /**
     * One bold span object reused for every username; a second StyleSpan is needed for the target
     * name because setting this object again on the same builder would move it.
     */
    private static final StyleSpan sBoldStyleSpan = new StyleSpan(Typeface.BOLD);
    
    /**
     * To handle the message of Facebook, it may include the user name(source & target), content, media(photo),
     * photo album, attach name and attach caption.
     * @param context The caller's context.
     * @param text The target SpannableStringBuilder which will append the message to it.
     * @param m The Message object, the target object which will handle for making SpannableStringBuilder
     * @param getter The ImageGetter object which can handle the media(photo) object to making the SpannableStringBuilder
     * @param isNotification The whether if it's handled for the widget.
     * @param userColor The user name text color.
     * @param newMessage Whether it's the small size text message.
     */
    public synchronized static void formatStr(Context context, SpannableStringBuilder text, Facebook.Message m,
            HtcHtml.ImageGetter getter, boolean isNotification, int userColor, boolean newMessage) {
        // Kept in a local so the anonymous converter below can read sizes and colours from it too.
        Resources res = context.getResources();
        if (sMediaBuffer == null){
            sMediaBuffer = new StringBuilder();
        }
        /*
         * The text format will need to show out as this format: 
         * (use '/n' to replace the actual line feeds)
         * ---------------------------------------------------------
         * [UserName] > [TargetName] /n
         * [Content] /n
         * [ImageObjects] /n
         * [AlbumLinkText] /n
         * [AttachedName]/n
         * [AttachedCaption]/n
         * [AttachedDescription]
         * ---------------------------------------------------------
         */
        // Build the username & owner name with the blank char.
        if (m.username== null) m.username = "";
        // A null username is replaced with "" first so the length arithmetic below works; the last
        // argument is the negation of isNotification.
        FacebookUserLinkSpan us = new FacebookUserLinkSpan(m.user_id, m.username, m.avatar, m.profile_type,
                userColor , true, !isNotification);
        // The span range starts at 0, so this assumes text is empty on entry; otherwise the bold
        // and link spans would cover the wrong characters.
        text.append(m.username).setSpan(us, 0, m.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(sBoldStyleSpan, 0, m.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // If there is not the target user ID or the target name or it's the post which user created by himself/herself, just don't display and append targetName.
        if (!(TextUtils.isEmpty(m.targetId) || TextUtils.isEmpty(m.targetName) || m.targetId.equals(m.user_id))){
            // The target is shown only when both its id and name are set and the id differs from
            // the author's, e.g. user_id "A", targetId "B", targetName "Bob" gives "Alice > Bob".
            text.append(" > ");
            FacebookUserLinkSpan targetName = new FacebookUserLinkSpan(m.targetId, m.targetName, m.targetAvatar, m.target_profile_type,
                    userColor , true, !isNotification);
            // The offset is taken before appending so the span covers exactly the target name that
            // follows the " > " separator.
            int positionForTarget = text.length();
            text.append(m.targetName)
                .setSpan(targetName, positionForTarget, positionForTarget + m.targetName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), positionForTarget, positionForTarget + m.targetName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // This blank ends the name line in both forms; in the short form it is the character
        // removed at the end when no section was appended.
        text.append(BLANK_CHAR);
        // Short form: each piece is appended, then spanned from its start, found by subtracting
        // its length from the new end of text.
        if (isNotification || newMessage){// The short message
            if (!TextUtils.isEmpty(m.message)) {
                // The trimmed text is written back into m so the length used for the span range
                // matches what is appended; this changes the caller's message object.
                m.message = m.message.trim();
                // Append the content and set its color
                text.append(m.message)
                    .setSpan(new ForegroundColorSpan(res.getColor(R.color.facebook_text)), 
                            text.length()-m.message.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Every short-form section ends with a line feed; the final one is removed after
                // the last section.
                text.append(LINE_FEED_CHAR);
            }
            // Album name and attachment name are exclusive here: when an album name exists,
            // att_name is not shown.
            if (!TextUtils.isEmpty(m.albumName)) {
                // Append the album name and set its text size
                text.append(m.albumName)
                    .setSpan(new AbsoluteSizeSpan(res.getDimensionPixelSize(R.dimen.menu_text_size)),
                            text.length()-m.albumName.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(LINE_FEED_CHAR);
            } else if (!TextUtils.isEmpty(m.att_name)) {
                // Append the name and set its text size
                text.append(m.att_name)
                    .setSpan(new AbsoluteSizeSpan(res.getDimensionPixelSize(R.dimen.menu_text_size)),
                            text.length()-m.att_name.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(LINE_FEED_CHAR);
            }
            if (!TextUtils.isEmpty(m.att_caption)) {
                // Append the caption and set its text size and color
                text.append(m.att_caption)
                    .setSpan(new AbsoluteSizeSpan(res.getDimensionPixelSize(R.dimen.date_text_size)),
                            text.length()-m.att_caption.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The caption gets both the smaller date size and the date colour, so it reads as
                // secondary text.
                text.setSpan(new ForegroundColorSpan(res.getColor(R.color.date_text)), 
                        text.length()-m.att_caption.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(LINE_FEED_CHAR);
            }
            if (!TextUtils.isEmpty(m.att_description)) {
                // Append the description and set its text size and color
                m.att_description = m.att_description.replace('\u00A0', BLANK_CHAR.charAt(0));
                // Non-breaking spaces are turned into plain blanks first because String.trim only
                // strips characters up to U+0020, so leading or trailing U+00A0 would otherwise
                // survive.
                m.att_description = m.att_description.trim();
                text.append(m.att_description)
                    .setSpan(new AbsoluteSizeSpan(res.getDimensionPixelSize(R.dimen.date_text_size)),
                            text.length()-m.att_description.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(res.getColor(R.color.date_text)), 
                        text.length()-m.att_description.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(LINE_FEED_CHAR);
            }
            // Drops the last character: normally the trailing line feed, or the blank after the
            // names if no section was added, e.g. "Alice " becomes "Alice".
            text.delete(text.length()-1, text.length());
        } else {
            // Clears whatever the previous call left in the shared buffer.
            sMediaBuffer.delete(0, sMediaBuffer.length());
            if (!TextUtils.isEmpty(m.message)) {
                // The message is appended as plain text rather than through the HTML buffer, then
                // HtcLinkify scans the whole builder, names included, for links.
                text.append(m.message.trim());
                HtcLinkify.addLinks(text, 3);
                // A leading break makes the parsed HTML start on a new line after the message.
                sMediaBuffer.append(LINE_FEED_TAG);
            }
            if (m.media!=null && m.media.length>0) {
                // Without a message the media still gets a leading break, so the images always
                // start on their own line.
                if(TextUtils.isEmpty(m.message)){
                    sMediaBuffer.append(LINE_FEED_TAG);
                }
                // mediaLinks is read with the same index as media, so it must be at least as long
                // as media.
                for (int i=0; i<m.media.length; i++) {
                	//we will add album link later if albumId is not null
                    if(TextUtils.isEmpty(m.albumId) && !TextUtils.isEmpty(m.mediaLinks[i])){
                    	sMediaBuffer.append("<a href=\"").append(TextUtils.htmlEncode(m.mediaLinks[i])).append("\">");
                    }
                    // Each photo becomes a fixed 40x30 img tag followed by a blank; the blank
                    // after the last image is cut before parsing.
                    sMediaBuffer.append("<img src=\"").append(m.media[i] == null ? null : TextUtils.htmlEncode(m.media[i])).append("\" width=\"40\" height=\"30\" class=\"fb_photo\" /> ");
                    
                    if(TextUtils.isEmpty(m.albumId) && !TextUtils.isEmpty(m.mediaLinks[i])){
                    	sMediaBuffer.append("</a>");
                    }
                }
                sMediaBuffer.append(LINE_FEED_TAG);
            }
            // The album link uses att_link when it already matches the album link pattern,
            // otherwise a facebook.com album URL whose aid and id query values are albumId and
            // user_id.
            if (!TextUtils.isEmpty(m.albumId) && !TextUtils.isEmpty(m.albumName)) {
                sMediaBuffer.append("<a href=\"");
                if(FacebookAlbumLinkSpan.matchesAlbumLink(m.att_link)){
                    sMediaBuffer.append(TextUtils.htmlEncode(m.att_link));
                }else{
                    String fakeDeepLink = String.format("http://www.facebook.com/album.php?aid=%s&id=%s", m.albumId, m.user_id);
                    sMediaBuffer.append(TextUtils.htmlEncode(fakeDeepLink));
                }
                // The att_link font class makes endFont give the album name the menu text size;
                // endA turns the anchor into an album link span.
                sMediaBuffer.append("\" class=\"att_link\"><font class=\"att_link\">").append(TextUtils.htmlEncode(m.albumName)).append("</font></a>")
                    .append(LINE_FEED_TAG);
            } else if (!TextUtils.isEmpty(m.att_name) || !TextUtils.isEmpty(m.att_link)) {
                if(!TextUtils.isEmpty(m.att_link)){
                    sMediaBuffer.append("<a href=\"").append(TextUtils.htmlEncode(m.att_link)).append("\" class=\"att_link\">");
                }
                sMediaBuffer.append("<font class=\"att_link\">")
                .append(TextUtils.htmlEncode(TextUtils.isEmpty(m.att_name)? m.att_link : m.att_name))
                .append("</font>");
                if(!TextUtils.isEmpty(m.att_link)){
                    sMediaBuffer.append("</a>");
                }
                sMediaBuffer.append(LINE_FEED_TAG);
            }
            // All buffer text is HTML-encoded so user content cannot be read as markup by the
            // parser.
            if (!TextUtils.isEmpty(m.att_caption)) {
            	sMediaBuffer.append("<font class=\"att_caption\">").append(TextUtils.htmlEncode(m.att_caption)).append("</font>")
                    .append(LINE_FEED_TAG);
            }
            if (!TextUtils.isEmpty(m.att_description)) {
                // The same non-breaking-space normalisation as the short form, so trim also
                // removes them at the ends.
                m.att_description = m.att_description.replace('\u00A0', BLANK_CHAR.charAt(0));
                m.att_description = m.att_description.trim();
                sMediaBuffer.append("<font class=\"att_description\">").append(TextUtils.htmlEncode(m.att_description)).append("</font>").append(LINE_FEED_TAG);
            }
            
            // Removes the trailing break so the parsed text does not end with an empty line.
            if(sMediaBuffer.toString().endsWith(LINE_FEED_TAG.toString()) 
                    && sMediaBuffer.length()-LINE_FEED_TAG.length() >= 0){
                sMediaBuffer.delete(sMediaBuffer.length()-LINE_FEED_TAG.length(), sMediaBuffer.length());
            }
            
            // With an empty buffer nothing is parsed, and text ends with the message or the blank
            // after the names.
            if (!TextUtils.isEmpty(sMediaBuffer)){
                // Only the blank after a last image is cut, never the > of a closing tag.
                if (sMediaBuffer.charAt(sMediaBuffer.length()-1) == ' '){
                    sMediaBuffer.delete(sMediaBuffer.length()-1, sMediaBuffer.length());
                }
                
                // The converter uses getter to load images, and the overrides below replace how
                // font, a and img tags become spans; the parsed result is appended after the
                // message.
                Spanned sp = HtcHtml.fromHtml(new HtcHtmlToSpannedConverter(sMediaBuffer.toString(), getter, null, HtcHtml.getParserInstance()){
                    @Override
                    protected void startFont(SpannableStringBuilder text, Attributes attributes) {
                        // Only the three Facebook classes get a FacebookFont mark; other font tags
                        // keep the base behaviour.
                        String aClass = attributes.getValue("", "class");
                        if ("att_link".equals(aClass) || "att_caption".equals(aClass) || "att_description".equals(aClass)) { 
                            String color = attributes.getValue("", "color");
                            String face = attributes.getValue("", "face");
                            int len = text.length();
                            // A zero-length SPAN_MARK_MARK span at the current end records where
                            // the font's text starts; endFont reads its start back.
                            text.setSpan(new FacebookFont(aClass, color, face), len, len, Spannable.SPAN_MARK_MARK);                            
                        } else {
                           super.startFont(text, attributes);
                        }
                    }

                    @Override
                    protected void endFont(SpannableStringBuilder text) {
                        // len is the end of the font's text, and where is the start of the most
                        // recent Font mark, read before super.endFont runs.
                        int len = text.length();
                        Object obj = getLast(text, HtcHtmlToSpannedConverter.Font.class);
                        int where = text.getSpanStart(obj);
                        super.endFont(text);
                        // Only a FacebookFont with a non-empty range gets extra spans; a plain
                        // Font from the base startFont is left alone.
                        if (where != len &&   obj != null &&  obj instanceof FacebookFont) {
                            FacebookFont ft = (FacebookFont) obj;
                            // Caption and description get the small date size and colour; att_link
                            // text gets the larger menu text size.
                            if ("att_caption".equals(ft.mClass) || "att_description".equals(ft.mClass)) {
                                text.setSpan(new AbsoluteSizeSpan(res.getDimensionPixelSize(R.dimen.date_text_size)), where, len,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                text.setSpan(new ForegroundColorSpan(res.getColor(R.color.date_text)), where, len,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if ("att_link".equals(ft.mClass)) {
                                text.setSpan(new AbsoluteSizeSpan(res.getDimensionPixelSize(R.dimen.menu_text_size)), where, len,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                    
                    // The Href mark is removed, and when the anchor enclosed text, one span is
                    // chosen: an album link, a facebook.com deep link, or a plain URL span.
                    protected void endA(SpannableStringBuilder text) {
                        int len = text.length();
                        Object obj = getLast(text, HtcHtmlToSpannedConverter.Href.class);
                        int where = text.getSpanStart(obj);
                        text.removeSpan(obj);
                        
                        // An anchor with no text between its tags gets no span.
                        if (where != len){
                            HtcHtmlToSpannedConverter.Href h = (HtcHtmlToSpannedConverter.Href) obj;
                            //is it to albums 
                            if(FacebookAlbumLinkSpan.matchesAlbumLink(h.mHref) && !TextUtils.isEmpty(m.albumId)){
                                // The album span is used only when the message has an albumId, and
                                // takes a fixed opaque ARGB colour.
                                FacebookAlbumLinkSpan s = new FacebookAlbumLinkSpan(context, m.albumId, m.user_id, m.albumName, 0xff0066cc, false, true);
                                text.setSpan(s, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }else if(!TextUtils.isEmpty(h.mHref) && h.mHref.contains("facebook.com")){
                                text.setSpan(new FacebookDeepLinkSpan(h.mHref), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }else {
                                text.setSpan(new HtcURLSpan(h.mHref), where, len,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                    
                    // facebook.com image sources are rewritten through the engine's getDeepLink
                    // for the active user; any exception leaves src as it was.
                    protected void startImg(SpannableStringBuilder text, Attributes attributes, HtcHtml.ImageGetter img) {
                        String src = attributes.getValue("", "src");  
                        if(!TextUtils.isEmpty(src) && src.contains("facebook.com")){
                            try{
                                SocialNetworkClient client = SocialNetworkFactory.getSNClientByName("facebook", context);
                                SocialNetworkDataHelper dataHelper = client.getDataHelper();
                                FacebookEngine engine = FacebookEngine.getInstance(context, dataHelper.getSessionToken());
                                String activeUserId = dataHelper.getActiveUserId();
                                src = engine.getDeepLink(src, activeUserId);
                            }catch(Exception e){
                                
                            }
                        }
   
                        if (img != null) {                           
                            // The getter's drawable is cast to RemoteUrlDrawable, so the getter
                            // must return that type.
                            RemoteUrlDrawable d = (RemoteUrlDrawable) img.getDrawable(src);
                            int len = text.length();
                            // The placeholder character gives the UrlDrawableSpan one character to
                            // cover, with the possibly rewritten src.
                            text.append(NOT_A_CHAR);                           
                            text.setSpan(new UrlDrawableSpan(d, src), len, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            
                            // With an album, the image itself links to the album, which is why the
                            // media anchors are skipped in that case.
                            if(!TextUtils.isEmpty(m.albumId)){
                                FacebookAlbumLinkSpan s = new FacebookAlbumLinkSpan(context, m.albumId, m.user_id, m.albumName, 0xff0066cc, false, true);
                                text.setSpan(s, len, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                });
                text.append(sp);
            }
        }
    }
    
    /**
     * Copies src into a new builder, covers its whole length with size, colour and style spans,
     * and returns a spanned copy from subSequence.
     */
    private static CharSequence getText(int color, int size,
            CharSequence src, int style) {
        SpannableStringBuilder st = new SpannableStringBuilder(src);
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(size);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        StyleSpan styleSpan = new StyleSpan(style);

        st.setSpan(absoluteSizeSpan, 0 , src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        st.setSpan(foregroundColorSpan, 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        st.setSpan(styleSpan, 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return st.subSequence(0,st.length());
    }
    
    // customize font tag<font color face class></font> , add class
    private static class FacebookFont extends HtcHtmlToSpannedConverter.Font {
        /**
         * The font tag's class, read by endFont to choose the size and colour spans.
         */
        public String mClass;
        /**
         * color and face go to the base Font unchanged; only the class is added.
         */
        public FacebookFont(String aClass, String color, String face) {
            super(color, face);
            mClass = aClass;
        }
    }
}
