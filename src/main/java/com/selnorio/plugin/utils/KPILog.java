package com.selnorio.plugin.utils;

import java.util.HashMap;
import java.util.Map;

/** Times a labelled span: beginLog starts it, endLog logs the elapsed milliseconds. */
public class KPILog {
	private static final Map<String, Long> beginTimes = new HashMap<String, Long>();

	public static synchronized void beginLog(String label) {
		beginTimes.put(label, System.currentTimeMillis());
	}

	public static synchronized void endLog(String label) {
		Long begin = beginTimes.remove(label);
		if (begin != null) {
			GameLog.log_i("KPI " + label + " : " + (System.currentTimeMillis() - begin) + "ms");
		}
	}
}
