package com.zenvenex.sim;

import android.database.ContentObserver;

/**
 * Re-reads the SIM ids and vendor overrides of a GeminiSimDetector when the observed content changes.
 */
final class GeminiSimObserver extends ContentObserver {
    final GeminiSimDetector owner;

    GeminiSimObserver(GeminiSimDetector owner) {
        // With a null Handler, onChange runs on whichever thread delivers the notification.
        super(null);
        this.owner = owner;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Same order as initDefaults. The extra field names are not reset, so names set by an
        // earlier override remain.
        owner.initSimIds();
        owner.applyVendorOverrides();
    }
}
