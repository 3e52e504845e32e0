/*
 * Stand-in for the host runtime's kicker, which cannot be had here. The runtime's kick is a POST
 * to the application's receiver: kick fires the POST event, to the handler the configuration
 * registers for it, with the kick data and the kicker's name (the running timer task's name) as
 * the request parameters, and reports whether the request status came back 200.
 */
package zero.kicker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

public class Kicker {

	private static final Logger logger = Logger.getLogger(Kicker.class.getName());

	public static boolean kick(Map<String, String> data) {
		Map<String, Object> params = new LinkedHashMap<String, Object>(data);
		params.put("kickerName", GlobalContext.zget("/event/_taskName"));
		Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put("params", params);
		Object outer = GlobalContext.lookup("/request");
		GlobalContext.zput("/request", request);
		try {
			EventEngine.fire("POST", null);
			return Integer.valueOf(200).equals(GlobalContext.zget("/request/status"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "kick " + params + " failed", e);
			return false;
		} finally {
			GlobalContext.zput("/request", outer == null ? new LinkedHashMap<String, Object>() : outer);
		}
	}
}
