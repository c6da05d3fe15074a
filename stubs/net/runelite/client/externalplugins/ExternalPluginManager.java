// Stand-in for the game client's API, written for this project: keeps the plugin classes that the client loads.
package net.runelite.client.externalplugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.runelite.client.plugins.Plugin;

public class ExternalPluginManager
{
	public static final List<Class<? extends Plugin>> BUILTIN = new ArrayList<>();

	@SafeVarargs
	public static void loadBuiltin(Class<? extends Plugin>... plugins)
	{
		BUILTIN.addAll(Arrays.asList(plugins));
	}
}
