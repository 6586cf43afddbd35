package com.zenvenex.sim;

import android.database.ContentObserver;

/**
 * Re-reads the SIM ids and vendor overrides of a SimDetector when the observed content changes.
 */
final class SimSlotObserver extends ContentObserver {
    final SimDetector owner;

    SimSlotObserver(SimDetector owner) {
        // With a null Handler, onChange runs on whichever thread delivers the notification.
        super(null);
        this.owner = owner;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Same order as initDefaults. The extra field names are not reset, so earlier overrides
        // remain.
        owner.initSimIds();
        owner.applyVendorOverrides();
    }
}
