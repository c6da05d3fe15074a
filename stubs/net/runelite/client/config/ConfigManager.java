// Stand-in for the game client's settings store, written for this project: it answers a settings interface from
// the values set here, else from the system property "group.key", else from the interface's defaults.
package net.runelite.client.config;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigManager
{
	private final Map<String, String> values = new ConcurrentHashMap<>();

	public void setConfiguration(String group, String key, Object value)
	{
		values.put(group + "." + key, String.valueOf(value));
	}

	/** The value set for the key, else its system property, else null. */
	public String getConfiguration(String group, String key)
	{
		return values.getOrDefault(group + "." + key, System.getProperty(group + "." + key));
	}

	public <T extends Config> T getConfig(Class<T> type)
	{
		String group = type.getAnnotation(ConfigGroup.class).value();
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			String value = getConfiguration(group, method.getAnnotation(ConfigItem.class).keyName());
			if (value == null)
			{
				return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
					.unreflectSpecial(method, type)
					.bindTo(proxy)
					.invokeWithArguments(args);
			}
			Class<?> returnType = method.getReturnType();
			if (returnType == boolean.class)
			{
				return Boolean.parseBoolean(value);
			}
			// Only boolean and int are parsed here; RuneLite also parses enums, colors and other
			// types.
			return returnType == int.class ? Integer.valueOf(value) : value;
		}));
	}
}
