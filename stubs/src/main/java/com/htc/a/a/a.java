package com.htc.a.a;

/**
 * Stand-in for the maker's customisation library: the factory of section readers.
 * Each reader takes its values from this machine's settings (see {@link b}).
 */
public class a {
    public b a(String section, int mode, boolean cached) {
        return new b(section);
    }
}
