/*
 * End-to-end tests register EssentialsPlusPlugin once, then before each test build a client on a
 * 400×400 all-red map, open the GPU window and start the plugins. After each test they shut the
 * plugins down and close the window. The checks read the client's draw callbacks and the OpenGL
 * state. They test that the overlay wraps the GPU callbacks in a single proxy while memory is on,
 * and unhooks on shutdown without replacing callbacks it did not install. They also test that it
 * draws remembered tiles, restores GL bindings, responds to the distance settings, and survives a
 * frame with no GL context.
 */
package com.example.essentialsplus.helpers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.essentialsplus.EssentialsPlusPlugin;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.lang.reflect.Proxy;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30C;

/** Runs the plugin as the client stand-in loads it, on a red world, in the GPU renderer stand-in's window. */
class KnownTileOverlayTest
{
	private RuneLite runeLite;

	@BeforeAll
	static void loadBuiltin()
	{
		// This runs once for the class; loadPlugins reads the registered classes each time a
		// client is built.
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
	}

	@BeforeEach
	void start() throws Exception
	{
		BufferedImage map = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = map.createGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 400, 400);
		graphics.dispose();
		runeLite = new RuneLite(map);
		// The window is opened before the plugins load, in the same order as RuneLite.main.
		runeLite.gpu.open(runeLite.client.viewportWidth, runeLite.client.viewportHeight, "test");
		runeLite.loadPlugins();
	}

	@AfterEach
	void stop() throws Exception
	{
		// Plugins shut down before the window closes, again following RuneLite.main.
		runeLite.shutDown();
		runeLite.gpu.close();
	}

	@Test
	void hooksTheGpuCallbacksOnceAndUnhooks() throws Exception
	{
		// The first tick installs the hook, and the second must keep the same proxy rather than
		// wrapping it again.
		runeLite.tick();
		DrawCallbacks hooked = runeLite.client.getDrawCallbacks();
		assertTrue(Proxy.isProxyClass(hooked.getClass()));
		runeLite.tick();
		assertSame(hooked, runeLite.client.getDrawCallbacks());

		runeLite.configManager.setConfiguration("essentialsplus", "knownTileMemory", false);
		runeLite.tick();
		// Turning memory off and ticking puts the GPU plugin itself back as the callbacks.
		assertSame(runeLite.gpu, runeLite.client.getDrawCallbacks());

		runeLite.configManager.setConfiguration("essentialsplus", "knownTileMemory", true);
		runeLite.tick();
		assertNotSame(runeLite.gpu, runeLite.client.getDrawCallbacks());
		runeLite.shutDown();
		// shutDown must unhook even though memory is still on.
		assertSame(runeLite.gpu, runeLite.client.getDrawCallbacks());
	}

	@Test
	void leavesOtherCallbacksAlone() throws Exception
	{
		// These callbacks are neither the GPU plugin nor a proxy, so the overlay must neither wrap
		// them nor replace them.
		DrawCallbacks other = scene -> { };
		runeLite.client.setDrawCallbacks(other);
		runeLite.tick();
		assertSame(other, runeLite.client.getDrawCallbacks());

		// Hooked, then someone else installs callbacks after the overlay.
		runeLite.client.setDrawCallbacks(runeLite.gpu);
		runeLite.tick();
		// Another party replaces the hooked proxy, so shutDown must keep these newer callbacks
		// instead of putting the GPU plugin back.
		runeLite.client.setDrawCallbacks(other);
		runeLite.shutDown();
		assertSame(other, runeLite.client.getDrawCallbacks());
	}

	@Test
	void drawsRememberedTilesBeyondTheSceneAndRestoresBindings()
	{
		walkAwayFromTheStart();
		// Binding a vertex array and buffer before the frame lets the asserts below show that the
		// overlay restores the bindings it found, not just zero.
		int vertexArray = GL30C.glGenVertexArrays();
		int buffer = GL30C.glGenBuffers();
		GL30C.glBindVertexArray(vertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, buffer);

		assertTrue(redPixelsInFrame() > 1000);
		// After the frame, no shader program is left current.
		assertEquals(0, GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM));
		assertEquals(vertexArray, GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING));
		assertEquals(buffer, GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING));
	}

	@Test
	void distanceSettingsChooseTilesChunksOrGroups()
	{
		walkAwayFromTheStart();
		int perTile = redPixelsInFrame();
		// Whole chunks also cover the loaded tiles that per-tile detail skips.
		runeLite.configManager.setConfiguration("essentialsplus", "knownTileNearDistance", 0);
		int perChunk = redPixelsInFrame();
		// Every 128-tile group now lies beyond medium distance, so the coarse pass replaces the
		// chunks.
		runeLite.configManager.setConfiguration("essentialsplus", "knownTileMediumDistance", 0);
		int perGroup = redPixelsInFrame();

		// Only the direction of the per-chunk change and the fact that the group count differs are
		// asserted, not exact pixel counts.
		assertTrue(perChunk > perTile);
		assertNotEquals(perChunk, perGroup);
	}

	@Test
	void survivesAMissingContextAndDrawsOnceOneIsBack()
	{
		walkAwayFromTheStart();
		// With no current context and no GL capabilities, preSceneDraw must still return without
		// throwing.
		GLFW.glfwMakeContextCurrent(0);
		GL.setCapabilities(null);
		assertDoesNotThrow(() -> runeLite.client.getDrawCallbacks().preSceneDraw(runeLite.scene()));

		// Restoring the window's context and capabilities is enough for drawing to resume, without
		// ticking or hooking again.
		GLFW.glfwMakeContextCurrent(runeLite.gpu.window);
		GL.createCapabilities();
		assertTrue(redPixelsInFrame() > 1000);
	}

	/**
	 * South for 40 ticks, facing north: the scene is built again around the player, and the tiles
	 * remembered at the start lie beyond it, ahead of the camera.
	 */
	private void walkAwayFromTheStart()
	{
		// Walking one tile south per tick from scene y 52 reaches 15, below the edge of 16, on
		// tick 37, so the scene is rebuilt once during the walk.
		runeLite.walkY = -1;
		for (int i = 0; i < 40; i++)
		{
			runeLite.tick();
		}
	}

	/** Draws a frame through the hooked callbacks and counts its red pixels before the swap. */
	private int redPixelsInFrame()
	{
		// The frame is cleared first so only this frame's pixels are counted.
		runeLite.gpu.clear();
		// The frame goes through whatever callbacks the client holds, so it runs through the
		// overlay's proxy when hooked.
		runeLite.client.getDrawCallbacks().preSceneDraw(runeLite.scene());
		int pixels = runeLite.client.viewportWidth * runeLite.client.viewportHeight;
		ByteBuffer rgba = BufferUtils.createByteBuffer(pixels * 4);
		GL30C.glReadPixels(0, 0, runeLite.client.viewportWidth, runeLite.client.viewportHeight,
			GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE, rgba);
		int red = 0;
		for (int i = 0; i < pixels * 4; i += 4)
		{
			// Bytes are signed, so full red is compared as (byte) 255, which is -1; green and blue
			// must be exactly 0.
			if (rgba.get(i) == (byte) 255 && rgba.get(i + 1) == 0 && rgba.get(i + 2) == 0)
			{
				red++;
			}
		}
		return red;
	}
}
