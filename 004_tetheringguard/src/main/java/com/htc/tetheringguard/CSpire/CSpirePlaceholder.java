/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.htc.tetheringguard.CSpire;

class CSpirePlaceholder {}
