/*
 * Unit tests call onGameTick directly on a hand-built scene and read the results through
 * snapshotChunks. setUp paints one tile in each of two neighbouring chunks on plane 1, plus an
 * unpainted tile and a painted tile on plane 0. This lets each test check that only painted tiles
 * on the view's plane are kept. The tests cover chunk keys and indices, RGB565 colours, snapshot
 * identity, replaced totals, the boundary-height fallback, and the three conditions that stop
 * recording.
 */
package com.example.essentialsplus.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.essentialsplus.EssentialsPlusConfig;
import java.util.Map;
import java.util.Set;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Scene;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.events.GameTick;
import net.runelite.client.config.ConfigManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KnownTileMemoryTest
{
	private static final int PLANE = 1;
	// Scene base 3200 is chunk 200 on both axes.
	private static final int FIRST_CHUNK = (PLANE << 20) | (200 << 10) | 200;
	/**
	 * World x 3217 shifted right by 4 gives 201, so scene tile 17 lands in the next chunk east.
	 */
	private static final int SECOND_CHUNK = (PLANE << 20) | (201 << 10) | 200;

	private final Client client = new Client();
	private final ConfigManager configManager = new ConfigManager();
	private final KnownTileMemory memory =
		new KnownTileMemory(client, configManager.getConfig(EssentialsPlusConfig.class));
	private final WorldView worldView = new WorldView();
	private final Scene scene = worldView.scene;

	@BeforeEach
	void setUp()
	{
		client.topLevelWorldView = worldView;
		client.gameState = GameState.LOGGED_IN;
		worldView.plane = PLANE;
		scene.baseX = 3200;
		scene.baseY = 3200;
		paint(0, 0, 0x123456);
		// These set the corner heights of scene tile 0,0 in the order onGameTick reads them: SW,
		// SE, NE, NW.
		scene.tileHeights[PLANE][0][0] = -10;
		scene.tileHeights[PLANE][1][0] = -20;
		scene.tileHeights[PLANE][1][1] = -30;
		scene.tileHeights[PLANE][0][1] = -40;
		// World tile 3217, 3203: second chunk, index (3 << 4) | 1.
		paint(17, 3, 0x00ff00);
		// Paint 0 counts as no paint, so index 85 of the first chunk stays unknown.
		paint(5, 5, 0);
		// The same spot on another plane is not the view's plane.
		scene.tiles[0][6][6] = new Tile(new SceneTilePaint(0xffffff));
		memory.start();
	}

	private void paint(int x, int y, int rgb)
	{
		scene.tiles[PLANE][x][y] = new Tile(new SceneTilePaint(rgb));
	}

	@Test
	void tickRecordsPaintedTilesPerChunk()
	{
		memory.onGameTick(new GameTick());

		Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
		// There are exactly two keys, because the plane-0 tile would have added a third key with
		// plane 0 in its top bits.
		assertEquals(Set.of(FIRST_CHUNK, SECOND_CHUNK), chunks.keySet());
		KnownTileMemory.ChunkData first = chunks.get(FIRST_CHUNK);
		assertEquals(0, first.nextKnownIndex(0));
		// Nothing follows index 0 in the first chunk, which shows the unpainted tile at 5,5 was
		// skipped.
		assertEquals(-1, first.nextKnownIndex(1));
		// 0x12, 0x34, 0x56 keep their top 5, 6 and 5 bits: 2, 13 and 10.
		assertEquals((2 << 11) | (13 << 5) | 10, first.colorAt(0));
		assertArrayEquals(new int[] {-10, -20, -30, -40}, first.cornerHeights(0));
		KnownTileMemory.ChunkData second = chunks.get(SECOND_CHUNK);
		// Index 49 is (3 << 4) | 1: world y 3203 & 15 gives 3, and world x 3217 & 15 gives 1.
		assertEquals(49, second.nextKnownIndex(0));
		// Pure green keeps all six green bits, 0x3f << 5.
		assertEquals(0x07e0, second.colorAt(49));
		assertEquals(-1, second.nextKnownIndex(50));
	}

	@Test
	void snapshotChangesOnlyWithTheTiles()
	{
		memory.onGameTick(new GameTick());
		Map<Integer, KnownTileMemory.ChunkData> before = memory.snapshotChunks();
		memory.onGameTick(new GameTick());
		// A tick that changes no tile records nothing new, so the same map object is still
		// returned.
		assertSame(before, memory.snapshotChunks());

		paint(0, 0, 0x0000ff);
		scene.tileHeights[PLANE][0][0] = 0;
		memory.onGameTick(new GameTick());

		assertNotSame(before, memory.snapshotChunks());
		KnownTileMemory.ChunkData first = memory.snapshotChunks().get(FIRST_CHUNK);
		// The repaint replaced the tile's share of the totals rather than adding to it: one tile,
		// red 0, blue 255, and heights 0 - 20 - 30 - 40 = -90 over four values.
		assertEquals(1, first.knownTileCount());
		assertEquals(0, first.redTotal());
		assertEquals(255, first.blueTotal());
		assertEquals(-90, first.heightTotal());
		assertEquals(4, first.heightValueCount());
		// A mean blue of 255 keeps its top five bits, 0x1f.
		assertEquals(0x001f, first.averageColor());
	}

	@Test
	void boundaryHeightsFallBackToTheAverage()
	{
		// Tile 15 of the first chunk, its south-east corner the chunk's.
		paint(15, 0, 0x808080);
		// Tile 15,0 reads corners 15,0, 16,0, 16,1 and 15,1, which gives 0, -50, 0, 0.
		scene.tileHeights[PLANE][16][0] = -50;
		memory.onGameTick(new GameTick());

		KnownTileMemory.ChunkData first = memory.snapshotChunks().get(FIRST_CHUNK);
		// Heights -10, -20, -30, -40 and 0, -50, 0, 0 average to -150 / 8.
		assertEquals(-18, first.averageHeight());
		// SW comes from tile 0 and SE from tile 15's own SE corner, -50. Tiles 255 and 240 are
		// unknown, so NE and NW take the average, where integer division truncates -18.75 toward
		// zero.
		assertArrayEquals(new int[] {-10, -50, -18, -18}, first.boundaryHeights());
	}

	@Test
	void recordsNothingWhileInactiveSwitchedOffOrLoggedOut()
	{
		// Each of the three early-return conditions is tried on its own, with the other two
		// restored first, so any one that failed to block would leave a non-empty snapshot.
		memory.stop();
		memory.onGameTick(new GameTick());
		memory.start();
		configManager.setConfiguration("essentialsplus", "knownTileMemory", false);
		memory.onGameTick(new GameTick());
		configManager.setConfiguration("essentialsplus", "knownTileMemory", true);
		// Any state other than LOGGED_IN stops recording.
		client.gameState = GameState.LOGIN_SCREEN;
		memory.onGameTick(new GameTick());

		// Empty means the snapshot was never replaced, since setUp leaves painted tiles that any
		// tick allowed through would record.
		assertTrue(memory.snapshotChunks().isEmpty());
	}
}
