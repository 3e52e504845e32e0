/*
 * Stand-in for the host runtime's command type, which cannot be had here: a value of the global
 * context that computes what a get on its path gives.
 */
package zero.core.context.types.commands;

import zero.core.context.uri.ParsedURI;

public abstract class BaseCommandImpl {

	public abstract <V> V get(ParsedURI parsedUri);
}
