/* Stand-in for the maker's framework preference screen (com.htc.preference.HtcPreferenceActivity):
 * android.preference.PreferenceActivity; its xml names the Htc preference classes as tags. */
package com.htc.preference;

import android.preference.PreferenceActivity;

public class HtcPreferenceActivity extends PreferenceActivity {
}
