/*
 * Stand-in for the host runtime's description of a registered handler, which cannot be had
 * here: the handler class and the method that an event invokes on it.
 */
package zero.core.events;

public class HandlerInfo {

	private final String handlerClass;
	private final String methodName;

	public HandlerInfo(String handlerClass, String methodName) {
		this.handlerClass = handlerClass;
		this.methodName = methodName;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public String getMethodName() {
		return methodName;
	}

	@Override
	public String toString() {
		return handlerClass + "." + methodName;
	}
}
