/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.htc.tetheringguard.H3G;

class H3gPlaceholder {
   
}
