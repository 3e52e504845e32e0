/*
 * Stand-in for the host runtime's stack of variable maps, which cannot be had here; the
 * configuration loader of the stand-in takes it and needs no variables.
 */
package zero.util;

import java.util.ArrayDeque;
import java.util.Map;

public class MapStack extends ArrayDeque<Map<String, Object>> {

	private static final long serialVersionUID = 1L;

	public MapStack(int depth) {
		super(depth);
	}
}
