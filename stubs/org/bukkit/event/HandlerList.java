/* Stand-in for the Bukkit server API: the registered listeners by plug-in, and the call of an event to them. */
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class HandlerList {
	private static final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<Listener, JavaPlugin>();

	public static void register(Listener listener, JavaPlugin plugin) {
		listeners.put(listener, plugin);
	}

	public static void unregisterAll(JavaPlugin plugin) {
		listeners.values().removeIf(owner -> owner == plugin);
	}

	/**
	 * Picks handlers by exact event class in registration order, with no priorities and no check
	 * that the owner is enabled, unlike Bukkit.
	 */
	public static void call(Object event) {
		for (Listener listener : new ArrayList<Listener>(listeners.keySet())) {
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
