/*
 * Stand-in for the host runtime's start, which cannot be had here. It loads the configuration
 * file named on its command line into the global context, fires startDaemon, runs each timer
 * task configured at /config/timer/tasks ({"<name>": {"interval": seconds, "data": {...}}}) by
 * firing timer with the task's data and its name as _taskName (again at once while a handler
 * sets /event/_immediateReschedule), and on JVM shutdown fires stop and waits for the parts
 * that stop on threads of their own.
 */
package zero.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.util.MapStack;

public class Start {

	private static final Logger logger = Logger.getLogger(Start.class.getName());

	public static void main(String[] args) throws Exception {
		try (InputStream in = new FileInputStream(args[0])) {
			ConfigLoader.loadFile(in, args[0], GlobalContext.getContext(), new MapStack(2));
		}
		EventEngine.fire("startDaemon", null);
		Map<String, Map<String, Object>> tasks = GlobalContext.zget("/config/timer/tasks", new HashMap<String, Map<String, Object>>());
		ScheduledExecutorService timer = Executors.newScheduledThreadPool(Math.max(1, tasks.size()));
		for (String name : tasks.keySet()) {
			long interval = ((Number) tasks.get(name).get("interval")).longValue();
			timer.scheduleWithFixedDelay(() -> runTask(name), 0, interval, TimeUnit.SECONDS);
		}
		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			timer.shutdownNow();
			try {
				EventEngine.fire("stop", null);
				// java.util.logging closes its handlers on shutdown, so this goes to stderr
				System.err.println(ShutdownCounter.waitForShutdown(60000) ? "Stopped" : "Stop timed out");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "stop failed", e);
			}
			stopped.countDown();
		}));
		logger.info("Started with " + args[0] + "; timer tasks " + tasks.keySet());
		stopped.await();
	}

	/** Runs the timer task of this name once, and again while its handler asks for it. */
	@SuppressWarnings("unchecked")
	public static void runTask(String name) {
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			Map<String, Object> task = GlobalContext.zget("/config/timer/tasks/" + name);
			if (task.get("data") instanceof Map) {
				data.putAll((Map<String, Object>) task.get("data"));
			}
			data.put("_taskName", name);
			while (Boolean.TRUE.equals(EventEngine.fire("timer", data).get("_immediateReschedule"))) {
				logger.fine("timer task " + name + " runs again at once");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "timer task " + name + " failed", e);
		}
	}
}
