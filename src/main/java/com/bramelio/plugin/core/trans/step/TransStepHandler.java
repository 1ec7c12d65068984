package com.bramelio.plugin.core.trans.step;

import com.bramelio.plugin.trans.model.TransResult;

/**
 * Runs one step of a transaction: 1 initialises the order, 2 scans and then queries, 3 queries.
 */
public interface TransStepHandler {
	TransResult dispatch(int step, String... params);
}
