package com.htc.socialnetwork.facebook.upload;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;

/**
 * Help to load the information which is reserved in a photo file. 
 */
public class ExifUtil {
    
    /**
     * Load Exif data from a photo to a map.
     * @param strPath The source photo file.
     * @return A map that contains data read from the photo.
     */
    public static HashMap<String, String> loadExifData(String strPath){
        // The map holds at most the TAG_DATETIME entry. An unreadable file or a missing tag gives
        // an empty map, never null.
        HashMap<String, String> ret = new HashMap<String, String>();
        String mDateTime = null;
        
        try {
            ExifInterface exif = new ExifInterface(strPath);
            mDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (mDateTime != null) {
                ret.put(ExifInterface.TAG_DATETIME, mDateTime);
            }   
        } catch (IOException e) {
        }
        
        return ret;
    }
}
