package com.obrorio.android.internal;

import com.obrorio.android.logger.Logger;

/**
 * Safe thread wrapper.
 *
 * All exceptions are captured and exit gracefully (logged via standard logger)
 *  
 *
 */
public class SafeThread extends Thread {
	/**
	 * Constructor
	 * @param r
	 */
	public SafeThread(final Runnable r) {
		// Any Throwable from r, Errors included, is logged and ends the thread. A null r gives a
		// thread that does nothing.
		super(new Runnable() {
			@Override
			public void run() {
				try {
					if (r != null)
						r.run();
				} catch (Throwable t) {
					Logger logger = Logger.getRootLogger().createChildLogger(r);
					logger.e("exception in SafeThread, exit gracefully");
					logger.e(t);
				}
			}
		});
	}
}
