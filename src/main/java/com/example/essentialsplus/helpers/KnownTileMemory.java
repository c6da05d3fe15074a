package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Scene;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.events.GameTick;
import net.runelite.client.eventbus.Subscribe;

/** Remembers the colour and corner heights of every painted ground tile seen, per 16×16 chunk. */
@Singleton
public class KnownTileMemory
{
	private final Client client;
	private final EssentialsPlusConfig config;
	/**
	 * Only onGameTick fills and changes this map; other classes see it through the snapshot copy.
	 */
	private final Map<Integer, ChunkData> chunks = new HashMap<>();
	/**
	 * Replaced only when a tick changes a tile, because the overlay caches its coarse pass by this
	 * map's identity.
	 */
	private volatile Map<Integer, ChunkData> snapshot = Collections.emptyMap();
	private volatile boolean active;

	@Inject
	KnownTileMemory(Client client, EssentialsPlusConfig config)
	{
		this.client = client;
		this.config = config;
	}

	public void start()
	{
		active = true;
	}

	public void stop()
	{
		active = false;
	}

	public boolean isActive()
	{
		return active;
	}

	public Map<Integer, ChunkData> snapshotChunks()
	{
		return snapshot;
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		// Any one of these conditions skips the whole tick and leaves chunks and snapshot as they
		// are.
		if (!active || !config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		WorldView worldView = client.getTopLevelWorldView();
		Scene scene = worldView.getScene();
		int plane = worldView.getPlane();
		Tile[][] tiles = scene.getTiles()[plane];
		// This array is one longer per side than tiles, so the x + 1 and y + 1 corner reads below
		// stay in range.
		int[][] heights = scene.getTileHeights()[plane];
		boolean changed = false;
		for (int x = 0; x < tiles.length; x++)
		{
			for (int y = 0; y < tiles[x].length; y++)
			{
				SceneTilePaint paint = tiles[x][y] == null ? null : tiles[x][y].getSceneTilePaint();
				// RGB 0 also marks an unknown tile in ChunkData, so pure black ground is never
				// recorded.
				if (paint == null || paint.getRBG() == 0)
				{
					continue;
				}
				int worldX = scene.getBaseX() + x;
				int worldY = scene.getBaseY() + y;
				// The same key layout that the overlay decodes.
				int key = (plane << 20) | ((worldX >> 4) << 10) | (worldY >> 4);
				// That tile's index is (3 << 4) | 1 = 49. Corners go SW, SE, NE, NW. A fresh array
				// each tick still compares equal by content, so an unchanged tile reports no
				// change.
				changed |= chunks.computeIfAbsent(key, ignored -> new ChunkData()).record(
					((worldY & 15) << 4) | (worldX & 15), paint.getRBG(),
					new int[] {heights[x][y], heights[x + 1][y], heights[x + 1][y + 1], heights[x][y + 1]});
			}
		}
		if (changed)
		{
			// This is a shallow copy: later ticks update its ChunkData objects in place, and only
			// the key set and the map's identity stay fixed.
			snapshot = Collections.unmodifiableMap(new HashMap<>(chunks));
		}
	}

	/** Reduces 0xRRGGBB to RGB565 from the top 5, 6 and 5 bits of its channels. */
	public static short rgb565(int rgb)
	{
		// For example, 0x00ff00 becomes 0x07e0.
		return (short) (((rgb >>> 8) & 0xf800) | ((rgb >>> 5) & 0x07e0) | ((rgb >>> 3) & 0x001f));
	}

	/** The known tiles of one 16×16 chunk, indexed ((y & 15) << 4) | (x & 15), with running totals. */
	public static final class ChunkData
	{
		/** The tiles holding the chunk's own corners SW, SE, NE, NW. */
		private static final int[] BOUNDARY_TILES = {0, 15, 255, 240};
		/** 0xRRGGBB of each tile, 0 while the tile is unknown. */
		private final int[] colors = new int[256];
		/** Corner heights SW, SE, NE, NW of each tile, null while unknown. */
		private final int[][] heights = new int[256][];
		/**
		 * These sum over known tiles only, and record keeps them equal to the totals of colors and
		 * heights.
		 */
		private long red;
		private long green;
		private long blue;
		private int count;
		private long heightTotal;
		private int heightValueCount;

		/** Returns whether the tile was new or changed. A tile recorded again replaces its share of the totals. */
		private boolean record(int index, int rgb, int[] cornerHeights)
		{
			if (colors[index] == rgb && Arrays.equals(heights[index], cornerHeights))
			{
				return false;
			}
			// A known tile's old colour and heights leave the totals first, so a repainted tile
			// counts once. Whenever colors[index] is non-zero, heights[index] is set.
			if (colors[index] != 0)
			{
				add(colors[index], heights[index], -1);
			}
			colors[index] = rgb;
			heights[index] = cornerHeights;
			add(rgb, cornerHeights, 1);
			return true;
		}

		private void add(int rgb, int[] cornerHeights, int sign)
		{
			red += sign * ((rgb >>> 16) & 0xff);
			green += sign * ((rgb >>> 8) & 0xff);
			blue += sign * (rgb & 0xff);
			count += sign;
			for (int height : cornerHeights)
			{
				heightTotal += sign * height;
			}
			// Each tile adds four values, one per corner.
			heightValueCount += sign * cornerHeights.length;
		}

		/** The first known tile index at or after from, or -1. */
		public int nextKnownIndex(int from)
		{
			// A from of 256 or more gives -1.
			for (int index = from; index < colors.length; index++)
			{
				if (colors[index] != 0)
				{
					return index;
				}
			}
			return -1;
		}

		public int colorAt(int index)
		{
			return Short.toUnsignedInt(rgb565(colors[index]));
		}

		/**
		 * This returns the stored array itself, so changing it would alter the tile without
		 * updating the totals.
		 */
		public int[] cornerHeights(int index)
		{
			return heights[index];
		}

		/**
		 * An unknown tile throws NullPointerException here; check hasHeights first.
		 */
		public int heightAt(int index, int corner)
		{
			return heights[index][corner];
		}

		public boolean hasHeights(int index)
		{
			return heights[index] != null;
		}

		public int knownTileCount()
		{
			return count;
		}

		public long redTotal()
		{
			return red;
		}

		public long greenTotal()
		{
			return green;
		}

		public long blueTotal()
		{
			return blue;
		}

		public long heightTotal()
		{
			return heightTotal;
		}

		public int heightValueCount()
		{
			return heightValueCount;
		}

		/** RGB565 of the channel means, or -1 while no tile is known. */
		public int averageColor()
		{
			if (count == 0)
			{
				return -1;
			}
			// Each channel mean is truncated before packing.
			int rgb = ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
			return Short.toUnsignedInt(rgb565(rgb));
		}

		public int averageHeight()
		{
			// Long division truncates toward zero, so -150 / 8 gives -18.
			return heightValueCount == 0 ? 0 : (int) (heightTotal / heightValueCount);
		}

		/**
		 * The chunk's own corners SW, SE, NE, NW, taken from its corner tiles 0, 15, 255 and 240,
		 * or the average height where that tile is unknown.
		 */
		public int[] boundaryHeights()
		{
			int[] result = new int[4];
			for (int corner = 0; corner < 4; corner++)
			{
				int tile = BOUNDARY_TILES[corner];
				// Corner c of tile BOUNDARY_TILES[c] is also that corner of the chunk; for
				// example, the SE corner (1) of tile 15.
				result[corner] = hasHeights(tile) ? heightAt(tile, corner) : averageHeight();
			}
			return result;
		}
	}
}
