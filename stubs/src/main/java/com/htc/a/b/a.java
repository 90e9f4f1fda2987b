package com.htc.a.b;

/** Stand-in for the maker's shared debug flag: on when the system property "htc.debug" is true. */
public class a {
    public static final boolean a = Boolean.getBoolean("htc.debug");
}
