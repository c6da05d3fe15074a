// Stand-in for the game client's event bus, written for this project: it hands each posted event to the
// registered @Subscribe methods that take it.
package net.runelite.client.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventBus
{
	private final Map<Object, List<Method>> subscribers = new LinkedHashMap<>();

	public void register(Object subscriber)
	{
		List<Method> methods = new ArrayList<>();
		for (Method method : subscriber.getClass().getMethods())
		{
			if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1)
			{
				methods.add(method);
			}
		}
		subscribers.put(subscriber, methods);
	}

	public void unregister(Object subscriber)
	{
		subscribers.remove(subscriber);
	}

	public void post(Object event)
	{
		// A copy, so that a handler may register or unregister while the event is delivered.
		for (Map.Entry<Object, List<Method>> entry : new ArrayList<>(subscribers.entrySet()))
		{
			for (Method method : entry.getValue())
			{
				if (method.getParameterTypes()[0].isInstance(event))
				{
					try
					{
						method.invoke(entry.getKey(), event);
					}
					catch (IllegalAccessException | InvocationTargetException ex)
					{
						// A failing handler stops delivery here; RuneLite logs the exception and
						// goes on.
						throw new IllegalStateException("Event handler " + method + " failed", ex);
					}
				}
			}
		}
	}
}
