/*
 * Declares the three settings of group essentialsplus; each default method gives the value used
 * until the user stores one. With these defaults, memory is on, remembered tiles within 64 tiles
 * are drawn one by one, and 128-tile groups are used beyond 512.
 */
package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

/**
 * The tests and the K key in RuneLite write settings under this group name, so renaming it cuts
 * those writes off from these settings.
 */
@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config
{
	@ConfigItem(
		keyName = "knownTileMemory",
		name = "Known tile memory",
		description = "Remembers the ground tiles you have seen and draws them beyond the loaded scene"
	)
	default boolean knownTileMemory()
	{
		return true;
	}

	@ConfigItem(
		keyName = "knownTileNearDistance",
		name = "Known tile near distance",
		description = "Tiles from you within which remembered tiles are drawn one by one, 0 to 300; 0 turns this off"
	)
	default int knownTileNearDistance()
	{
		return 64;
	}

	@ConfigItem(
		keyName = "knownTileMediumDistance",
		name = "Known tile medium distance",
		description = "Tiles from you beyond which remembered tiles are drawn in 128-tile groups, at most 6000"
	)
	default int knownTileMediumDistance()
	{
		return 512;
	}
}
