/* Stand-in for the Bukkit server API: the registered listeners, and the call of an event to them. */
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HandlerList {
	private static final List<Listener> listeners = new ArrayList<Listener>();

	public static void register(Listener listener) {
		listeners.add(listener);
	}

	public static void unregisterAll() {
		listeners.clear();
	}

	public static void call(Object event) {
		for (Listener listener : new ArrayList<Listener>(listeners)) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0] == event.getClass()) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
