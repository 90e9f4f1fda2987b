/*
 * Declares an empty package-private class with no members.
 */
package com.htc.tetheringguard.Att;

class AttPlaceholder{
}
