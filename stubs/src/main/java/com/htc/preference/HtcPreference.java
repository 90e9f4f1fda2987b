/* Stand-in for the maker's framework preference (com.htc.preference.HtcPreference): the type that the Htc
 * preferences share, with the change listener of android.preference.Preference. */
package com.htc.preference;

public interface HtcPreference {
    void setSummary(CharSequence summary);

    void setOnPreferenceChangeListener(OnPreferenceChangeListener listener);

    interface OnPreferenceChangeListener {
        boolean onPreferenceChange(HtcPreference preference, Object newValue);
    }

    /** Hands a platform change on to an HtcPreference listener. */
    static android.preference.Preference.OnPreferenceChangeListener wrap(final OnPreferenceChangeListener l) {
        return l == null ? null : (p, v) -> l.onPreferenceChange((HtcPreference) p, v);
    }
}
