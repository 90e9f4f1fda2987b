/*
 * Reads the EXIF DateTime tag of an image file into a map under "DateTime". An unreadable file or
 * a missing tag yields an empty map, never null.
 */
package com.htc.socialnetwork.flickr.upload;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;

public class ExifUtil {	
	public static HashMap<String, String> loadExifData(String filepath) {
		HashMap<String, String> exifData = new HashMap<String, String>();
		
		try {

			ExifInterface mExif = new ExifInterface(filepath);
    
			String mDateTime = mExif.getAttribute(ExifInterface.TAG_DATETIME);
    
			if (mDateTime != null) {
				exifData.put("DateTime", mDateTime);
			}
		}catch (IOException ex) {
     
		}				

		return exifData;
	}
}
