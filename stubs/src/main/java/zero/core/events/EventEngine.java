/*
 * Stand-in for the host runtime's event engine, which cannot be had here. Handlers are
 * registered in the configuration as a list at /config/handlers, each entry a Map:
 *   events      the event name, or a list of them
 *   handler     the class; a new instance's on<Event>() method is invoked
 *   conditions  (optional) a Map of path to value that must all hold: /event/... paths are
 *               read from the event being fired, others from the global context
 *   instanceData (optional) a Map of values added to /event for this handler
 * Firing puts the event data as /event, invokes each matching handler through the dispatcher,
 * and gives the outer /event back afterwards, so a handler may fire events of its own.
 */
package zero.core.events;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.dispatcher.EventDispatcher;

public class EventEngine {

	public static Map<String, Object> fire(String event, Map<String, Object> data) throws FileNotFoundException, NoSuchMethodException {
		return fire(event, data, new EventDispatcher());
	}

	/**
	 * @return the /event values as the handlers left them.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> fire(String event, Map<String, Object> data, EventDispatcher dispatcher) throws FileNotFoundException,
			NoSuchMethodException {
		Map<String, Object> eventValues = new LinkedHashMap<String, Object>();
		if (data != null) {
			eventValues.putAll(data);
		}
		Object outer = GlobalContext.lookup("/event");
		GlobalContext.zput("/event", eventValues);
		try {
			for (Map<String, Object> handler : handlers(event, eventValues)) {
				Object instanceData = handler.get("instanceData");
				if (instanceData instanceof Map) {
					eventValues.putAll((Map<String, Object>) instanceData);
				}
				dispatcher.invoke(new HandlerInfo(String.valueOf(handler.get("handler")), methodName(event)));
			}
		} finally {
			GlobalContext.zput("/event", outer == null ? new LinkedHashMap<String, Object>() : outer);
		}
		return eventValues;
	}

	/** Whether a handler is registered for event with this data. */
	public static boolean handles(String event, Map<String, Object> data) {
		return !handlers(event, data).isEmpty();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> handlers(String event, Map<String, Object> eventValues) {
		List<Map<String, Object>> matching = new ArrayList<Map<String, Object>>();
		Object configured = GlobalContext.lookup("/config/handlers");
		for (Object entry : configured instanceof List ? (List<Object>) configured : Collections.emptyList()) {
			Map<String, Object> handler = (Map<String, Object>) entry;
			Object events = handler.get("events");
			boolean forEvent = events instanceof Collection ? ((Collection<Object>) events).contains(event) : event.equals(events);
			if (forEvent && conditionsHold((Map<String, Object>) handler.get("conditions"), eventValues)) {
				matching.add(handler);
			}
		}
		return matching;
	}

	private static boolean conditionsHold(Map<String, Object> conditions, Map<String, Object> eventValues) {
		if (conditions != null) {
			for (Map.Entry<String, Object> condition : conditions.entrySet()) {
				String path = condition.getKey();
				Object value = path.startsWith("/event/") ? eventValues.get(path.substring("/event/".length())) : GlobalContext.lookup(path);
				if (value == null || !String.valueOf(value).equals(String.valueOf(condition.getValue()))) {
					return false;
				}
			}
		}
		return true;
	}

	private static String methodName(String event) {
		return "on" + Character.toUpperCase(event.charAt(0)) + event.substring(1);
	}
}
