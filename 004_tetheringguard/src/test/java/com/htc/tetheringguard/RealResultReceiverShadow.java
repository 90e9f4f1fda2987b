package com.htc.tetheringguard;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own ResultReceiver shadow answers on the copy that a Parcel makes, not on the
 * original; HtcTetherActivity hands mService such a copy. This shadow implements nothing, so
 * ResultReceiver.send runs as on a device and reaches the original through its binder.
 */
@Implements(ResultReceiver.class)
public class RealResultReceiverShadow {
}
