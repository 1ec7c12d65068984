package com.bramelio.plugin.trans;

/**
 * Receives the progress text of a transaction step, e.g. to show it to the user.
 */
public interface StatusReporter {
	void showStatus(String status);
}
