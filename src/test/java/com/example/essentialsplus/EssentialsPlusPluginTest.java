package com.example.essentialsplus;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;

/** Starts the client with this plugin loaded, for trying it while developing. */
public class EssentialsPlusPluginTest
{
	public static void main(String[] args) throws Exception
	{
		// The plugin is registered before main, because main starts the plugins listed by then.
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		RuneLite.main(args);
	}
}
