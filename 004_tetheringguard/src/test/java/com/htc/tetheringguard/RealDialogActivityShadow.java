/*
 * Overrides three managed-dialog methods of ShadowActivity so each goes straight to the real
 * Activity code. That code then calls the activity's onCreateDialog(int, Bundle) through the
 * framework's own bookkeeping; everything else is inherited from ShadowActivity.
 */
package com.htc.tetheringguard;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity shadow builds managed dialogs through onCreateDialog(int) only, while the
 * part's activities implement onCreateDialog(int, Bundle). This shadow lets showDialog,
 * dismissDialog and removeDialog run as on a device.
 */
@Implements(Activity.class)
public class RealDialogActivityShadow extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // A @Direct reflector call runs Activity's own body and skips this shadow, so the call
        // cannot loop back here.
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, realActivity).removeDialog(id);
    }

    /**
     * Bound to Activity; each method here is the unshadowed original of the same name.
     */
    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
