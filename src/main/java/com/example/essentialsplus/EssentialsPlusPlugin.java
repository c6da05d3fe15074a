/*
 * Connects the known-tile memory and its overlay to the plugin lifecycle. Guice injects the event
 * bus and both helpers, and provideConfig supplies the settings interface. startUp and shutDown
 * mark the span during which both helpers receive events.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.google.inject.Inject;
import com.google.inject.Provides;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(name = "Essentials Plus")
public class EssentialsPlusPlugin extends Plugin
{
	@Inject
	private EventBus eventBus;

	@Inject
	private KnownTileMemory knownTileMemory;

	@Inject
	private KnownTileOverlay knownTileOverlay;

	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}

	@Override
	public void startUp()
	{
		// The memory is activated before it is registered, so the first GameTick it receives
		// already passes the active check in onGameTick.
		knownTileMemory.start();
		eventBus.register(knownTileMemory);
		eventBus.register(knownTileOverlay);
	}

	@Override
	public void shutDown()
	{
		// Both helpers are unregistered before either is stopped, so no event reaches a helper
		// that has already been stopped.
		eventBus.unregister(knownTileMemory);
		eventBus.unregister(knownTileOverlay);
		// Puts the GPU renderer's own draw callbacks back.
		knownTileOverlay.stop();
		knownTileMemory.stop();
	}
}
