package com.tetheringguard.disable;

import android.content.Context;

/** The engineering package's entry that HtcAllowSkipChecker loads once the signatures match: it allows the skip. */
public class CheckActivity {
    public boolean allowSkip(Context context) {
        return true;
    }
}
