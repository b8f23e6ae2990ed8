package com.prinotra.smart;

import android.content.Context;

/**
 * SmartActivity's own handler: the same packet handling as SmartHandler, with a connection that
 * it opens and closes itself.
 */
public class Smart extends SmartHandler {

	public interface OnPacketListener extends SmartHandler.OnPacketListener {
	}

	public Smart(Context context) {
		super(context);
	}

	/** Connects to mac and starts reading; blocks until connected or failed. */
	public boolean start(String mac) {
		return new SmartConnection(mContext, this).start(mac);
	}

	@Override
	public void stop() {
		super.stop();
		SmartConnection.disconnect(mContext);
	}
}
