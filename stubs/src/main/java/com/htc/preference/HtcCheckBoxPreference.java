/* Stand-in for the maker's framework check-box preference (com.htc.preference.HtcCheckBoxPreference):
 * android.preference.CheckBoxPreference. */
package com.htc.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class HtcCheckBoxPreference extends CheckBoxPreference implements HtcPreference {
    public HtcCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnPreferenceChangeListener(HtcPreference.OnPreferenceChangeListener listener) {
        super.setOnPreferenceChangeListener(HtcPreference.wrap(listener));
    }
}
