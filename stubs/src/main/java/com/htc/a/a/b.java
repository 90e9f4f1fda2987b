package com.htc.a.a;

/**
 * Stand-in for the maker's customisation reader of one section. The device's customisation
 * values are read from Java system properties named "htc.cust.SECTION.KEY", e.g.
 * -Dhtc.cust.Tethering_provision.TetheringGuard_Rule=3, so that a run or a test chooses them;
 * a key that is not set gives the caller's default.
 */
public class b {
    private final String section;

    b(String section) {
        this.section = section;
    }

    public String a(String key, String def) {
        return System.getProperty("htc.cust." + section + "." + key, def);
    }

    public int a(String key, int def) {
        try {
            return Integer.parseInt(a(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
