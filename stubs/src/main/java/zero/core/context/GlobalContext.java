/*
 * Stand-in for the host runtime's global context, which cannot be had here: one tree of values
 * addressed by paths. The /event and /request zones belong to the running thread, the rest
 * (/config, /app ...) is shared. "path#key" addresses a key of the Map stored at path. A miss on
 * a path for which a gcMiss handler is registered fires gcMiss and answers with the command that
 * the handler published as /event/result.
 */
package zero.core.context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.events.EventEngine;

public class GlobalContext {

	private static final Map<String, Object> shared = new LinkedHashMap<String, Object>();

	private static final ThreadLocal<Map<String, Object>> zones = ThreadLocal.withInitial(HashMap::new);

	/** The shared tree, which configuration files are loaded into. */
	public static Map<String, Object> getContext() {
		return shared;
	}

	public static <T> T zget(String path) {
		return zget(path, null);
	}

	@SuppressWarnings("unchecked")
	public static <T> T zget(String path, T defaultValue) {
		Object value = lookup(path);
		if (value == null) {
			value = answerMiss(path);
		}
		return value == null ? defaultValue : (T) value;
	}

	public static boolean zcontains(String path) {
		return lookup(path) != null;
	}

	@SuppressWarnings("unchecked")
	public static void zput(String path, Object value) {
		String[] keyed = path.split("#", 2);
		if (keyed.length == 2) {
			Map<String, Object> map = (Map<String, Object>) lookup(keyed[0]);
			if (map == null) {
				map = new LinkedHashMap<String, Object>();
				zput(keyed[0], map);
			}
			map.put(keyed[1], value);
		} else {
			put(root(path), path, value);
		}
	}

	public static void zdelete(String path) {
		zdelete(path, false);
	}

	/** Removes the value at path; a Map value goes with everything below it. */
	@SuppressWarnings("unchecked")
	public static void zdelete(String path, boolean recursive) {
		synchronized (shared) {
			String[] keyed = path.split("#", 2);
			Object parent = keyed.length == 2 ? lookup(keyed[0]) : node(root(path), parent(path), false);
			if (parent instanceof Map) {
				((Map<String, Object>) parent).remove(keyed.length == 2 ? keyed[1] : last(path));
			}
		}
	}

	/** Puts value at path below root, creating the Maps between. */
	public static void put(Map<String, Object> root, String path, Object value) {
		synchronized (shared) {
			node(root, parent(path), true).put(last(path), value);
		}
	}

	/** The value at path, without answering a miss. */
	@SuppressWarnings("unchecked")
	public static Object lookup(String path) {
		synchronized (shared) {
			String[] keyed = path.split("#", 2);
			Map<String, Object> parent = node(root(keyed[0]), parent(keyed[0]), false);
			Object value = parent == null ? null : parent.get(last(keyed[0]));
			if (keyed.length == 2) {
				value = value instanceof Map ? ((Map<String, Object>) value).get(keyed[1]) : null;
			}
			return value;
		}
	}

	private static Object answerMiss(String path) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("path", path);
		if (!EventEngine.handles("gcMiss", data)) {
			return null;
		}
		try {
			Object result = EventEngine.fire("gcMiss", data).get("result");
			return result instanceof BaseCommandImpl ? ((BaseCommandImpl) result).get(new ParsedURI(path)) : null;
		} catch (Exception e) {
			throw new IllegalStateException("gcMiss handler failed for " + path, e);
		}
	}

	private static Map<String, Object> root(String path) {
		String zone = path.split("/").length > 1 ? path.split("/")[1] : "";
		return zone.equals("event") || zone.equals("request") ? zones.get() : shared;
	}

	private static String parent(String path) {
		return path.substring(0, Math.max(0, path.lastIndexOf('/')));
	}

	private static String last(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> node(Map<String, Object> root, String path, boolean create) {
		Map<String, Object> node = root;
		for (String name : path.split("/")) {
			if (name.isEmpty()) {
				continue;
			}
			Object child = node.get(name);
			if (!(child instanceof Map)) {
				if (!create) {
					return null;
				}
				child = new LinkedHashMap<String, Object>();
				node.put(name, child);
			}
			node = (Map<String, Object>) child;
		}
		return node;
	}
}
