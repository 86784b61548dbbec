package com.galdalor.screenrecorder.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 该类负责管理定期任务和计时任务的建立、取消.
 */
public class TimerMgr {
	/**
	 * Only repeating timers are kept here; one-shot timers are never stored, so cancel cannot stop
	 * them and their thread lives until the task ends.
	 */
	private static Map<String, Timer> taskMapper = new HashMap<String, Timer>();

	public static void start(String name, long time, boolean on,
			TimerTask timerTask) {
		// A repeating timer of the same name is replaced, not left running out of reach.
		cancel(name);
		Timer timer = new Timer(name);
		if (on) {
			// 建立定时器
			timer.schedule(timerTask, 0, time);
			taskMapper.put(name, timer);
		} else {
			// 建立计时器
			timer.schedule(timerTask, time);
		}
	}

	/**
	 * Unknown names are ignored, and any exception from cancelling is swallowed.
	 */
	public static void cancel(String name) {
		try {
			if (taskMapper.containsKey(name)) {
				taskMapper.get(name).cancel();
				taskMapper.remove(name);
			}
		} catch (Exception e) {

		}
	}
}
