/*
 * Declares two shared integer index constants, with the create-album index at 0.
 */
package com.htc.socialnetwork.facebook.upload;

public interface Constants {
	int PHOTOSTREAM_INDEX = 1;
	int CREATE_ALBUM_INDEX = 0;
}
