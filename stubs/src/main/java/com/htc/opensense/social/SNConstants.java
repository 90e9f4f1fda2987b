/* Stand-in for the maker's OpenSense social SDK constants (com.htc.opensense.social.SNConstants); the parts name
 * none of its members. */
package com.htc.opensense.social;

public interface SNConstants {
}
