/*
 * Stand-in for the host runtime's event dispatcher, which cannot be had here: it invokes the
 * handler method on a new instance of the handler class.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;

import zero.core.events.HandlerInfo;

public class EventDispatcher {

	/**
	 * @return true once the handler ran.
	 * @throws FileNotFoundException when the handler class cannot be found.
	 * @throws NoSuchMethodException when it has no method for the event.
	 */
	public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
		Class<?> handlerClass;
		try {
			handlerClass = Class.forName(handlerInfo.getHandlerClass());
		} catch (ClassNotFoundException e) {
			throw new FileNotFoundException(handlerInfo.getHandlerClass());
		}
		try {
			handlerClass.getMethod(handlerInfo.getMethodName()).invoke(handlerClass.getConstructor().newInstance());
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(handlerInfo + " failed", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(handlerInfo + " cannot be invoked", e);
		}
		return true;
	}
}
