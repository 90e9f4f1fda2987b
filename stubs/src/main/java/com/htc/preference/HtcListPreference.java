/* Stand-in for the maker's framework list preference (com.htc.preference.HtcListPreference):
 * android.preference.ListPreference. */
package com.htc.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class HtcListPreference extends ListPreference implements HtcPreference {
    public HtcListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnPreferenceChangeListener(HtcPreference.OnPreferenceChangeListener listener) {
        super.setOnPreferenceChangeListener(HtcPreference.wrap(listener));
    }
}
