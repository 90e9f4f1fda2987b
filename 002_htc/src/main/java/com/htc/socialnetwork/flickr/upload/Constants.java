/*
 * Fixed positions of the create-album and photostream rows, plus the two privacy item types.
 */
package com.htc.socialnetwork.flickr.upload;

public interface Constants {

	static final int CREATE_ALBUM_INDEX = 0;
	static final int PHOTOSTREAM_INDEX = 1;
	static final int REGULAR_ITEM = 10;
	static final int SUB_ITEM = 11;
	
	
}
