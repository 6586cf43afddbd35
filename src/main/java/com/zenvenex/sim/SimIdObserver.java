/*
 * ContentObserver with no Handler whose every onChange makes the owning SimIdDetector recompute
 * its slot SIM ids.
 */
package com.zenvenex.sim;

import android.database.ContentObserver;

import com.zenvenex.commons.Log;

final class SimIdObserver extends ContentObserver {
	
	final SimIdDetector owner;
	
	SimIdObserver(SimIdDetector owner) {
		super(null);
		this.owner = owner;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		owner.refreshSimIds();
		Log.d(owner.tag, "simids refreshed!");
	}

}
