/*
 * Fills in remembered tile colours on screen by hooking the GPU plugin's draw callbacks. On each
 * game tick it wraps the client's current DrawCallbacks in a proxy that forwards every call and,
 * after preSceneDraw for the top-level scene, projects remembered tiles onto the viewport. Detail
 * depends on distance: single tiles when near, one quad per 16-tile chunk at middle range, and one
 * quad per 128-tile group when far. Quads are queued, sorted far to near, turned into coloured
 * triangles in one float buffer and drawn with a small OpenGL program, with GL state saved and
 * restored around the draw. Coarse groups are cached per snapshot map and plane, and the
 * Graphics2D render path draws nothing.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Draws remembered tile colours into the GPU frame before the scene itself is rendered. */
public class KnownTileOverlay extends Overlay
{
	private static final Logger log = LoggerFactory.getLogger(KnownTileOverlay.class);
	/**
	 * Width in tiles of a far-distance group: 8 chunks of 16 tiles. CoarseAccumulator relies on
	 * COARSE_TILE_SIZE - 16 being the origin of the last chunk along each axis.
	 */
	private static final int COARSE_TILE_SIZE = 128;
	/**
	 * Scene-local units per tile, used to turn tile offsets from the scene base into coordinates
	 * for projection.
	 */
	private static final int TILE_UNITS = 128;
	/**
	 * A chunk is drawn tile by tile only if one tile at its centre would span at least this many
	 * pixels.
	 */
	private static final double MIN_TILE_DETAIL_PIXELS = 2.0;
	/**
	 * Becomes 1.0 in the vertex data, so the SRC_ALPHA blend leaves drawn tiles fully opaque.
	 */
	private static final int COLOR_ALPHA = 255;
	/**
	 * One slot for each possible 16-bit packed colour, filled lazily by color().
	 */
	private static final Color[] COLORS = new Color[65536];

	private final Client client;
	private final EssentialsPlusConfig config;
	private final KnownTileMemory memory;
	/**
	 * The installed proxy. wrappedCallbacks holds the GPU callbacks it forwards to, which stop()
	 * puts back.
	 */
	private volatile DrawCallbacks callbackProxy;
	private volatile DrawCallbacks wrappedCallbacks;
	/**
	 * coarseSource and coarsePlane record the snapshot map instance and plane that coarseChunks
	 * was built from.
	 */
	private Map<Integer, KnownTileMemory.ChunkData> coarseSource;
	private int coarsePlane = -1;
	private Map<Long, CoarseChunk> coarseChunks = new HashMap<>();
	/**
	 * Polygons queued for the current frame; cleared in beginGpuFrame and drained in
	 * flushGpuFrame.
	 */
	private final List<QueuedPolygon> gpuPolygons = new ArrayList<>();
	/**
	 * 147456 floats is 4096 quads at 36 floats each; ensureGpuCapacity grows it when more are
	 * needed.
	 */
	private FloatBuffer gpuVertices = BufferUtils.createFloatBuffer(147456);
	/**
	 * Capabilities object of the context that owns gpuProgram, gpuVertexArray and gpuVertexBuffer.
	 * A different object means those handles are dropped.
	 */
	private GLCapabilities gpuCapabilities;
	private int gpuProgram;
	private int gpuVertexArray;
	private int gpuVertexBuffer;
	/**
	 * Viewport copied per frame for putGpuVertex's pixel-to-clip-space conversion.
	 */
	private int gpuViewportX;
	private int gpuViewportY;
	private int gpuViewportWidth;
	private int gpuViewportHeight;
	/**
	 * Set when scene drawing throws. While the program is zero it stops ensureGpuResources from
	 * rebuilding, until the GL context changes.
	 */
	private boolean gpuRenderFailed;
	private boolean gpuErrorLogged;

	@Inject
	KnownTileOverlay(Client client, EssentialsPlusConfig config, KnownTileMemory memory)
	{
		this.client = client;
		this.config = config;
		this.memory = memory;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
		setPriority(0f);
	}

	public void stop()
	{
		// Restores the wrapped callbacks only if the client still uses this proxy, so callbacks
		// installed by someone else are not replaced.
		DrawCallbacks proxy = callbackProxy;
		if (proxy != null && client.getDrawCallbacks() == proxy)
		{
			client.setDrawCallbacks(wrappedCallbacks);
		}
		callbackProxy = null;
		wrappedCallbacks = null;
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		// When memory or the config option is off, the hook is removed on the next tick.
		if (!memory.isActive() || !config.knownTileMemory())
		{
			stop();
			return;
		}

		DrawCallbacks current = client.getDrawCallbacks();
		// Already hooked and still installed, so nothing changes this tick.
		if (current == callbackProxy)
		{
			return;
		}
		// The client now holds a different callbacks object, so the old pair is forgotten before
		// deciding whether to wrap the new one.
		callbackProxy = null;
		wrappedCallbacks = null;
		// Only the GPU plugin's callbacks are wrapped. Without them nothing is drawn, because all
		// drawing goes through preSceneDraw.
		if (!isGpuCallbacks(current))
		{
			return;
		}

		wrappedCallbacks = current;
		callbackProxy = (DrawCallbacks) Proxy.newProxyInstance(
			DrawCallbacks.class.getClassLoader(),
			new Class[] {DrawCallbacks.class},
			(proxy, method, args) ->
			{
				Object result;
				try
				{
					// The wrapped call runs first, so tiles are drawn after the GPU plugin's own
					// preSceneDraw work. Its result is returned unchanged.
					result = method.invoke(current, args);
				}
				catch (InvocationTargetException ex)
				{
					// Unwraps reflection's wrapper so the caller sees the exception the wrapped
					// callbacks threw.
					throw ex.getCause();
				}

				if ("preSceneDraw".equals(method.getName())
					&& args != null
					&& args.length > 0
					&& args[0] instanceof Scene)
				{
					Scene scene = (Scene) args[0];
					// Only world view 0 is drawn, matching the player world-view check in
					// drawUnderScene.
					if (scene.getWorldViewId() == 0)
					{
						try
						{
							drawUnderScene(scene);
						}
						catch (RuntimeException ex)
						{
							// Drawing failures are swallowed so the scene draw continues. They are
							// logged once until ensureGpuResources resets the flags for a new
							// context.
							gpuRenderFailed = true;
							if (!gpuErrorLogged)
							{
								gpuErrorLogged = true;
								log.error("Known tile scene rendering failed", ex);
							}
						}
					}
				}
				return result;
			});
		client.setDrawCallbacks(callbackProxy);
	}

	private static boolean isGpuCallbacks(DrawCallbacks callbacks)
	{
		// Matches by fully qualified class name, so no compile-time reference to the plugin class
		// is needed.
		return callbacks != null
			&& "net.runelite.client.plugins.gpu.GpuPlugin".equals(callbacks.getClass().getName());
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Draws nothing here; all output goes through the preSceneDraw hook.
		return null;
	}

	private void drawUnderScene(Scene scene)
	{
		// Checked again each frame because the hook stays installed until the next game tick
		// removes it.
		if (!memory.isActive() || !config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		Player player = client.getLocalPlayer();
		WorldPoint playerLocation = player == null ? null : player.getWorldLocation();
		WorldView worldView = player == null ? null : player.getWorldView();
		if (playerLocation == null || worldView == null || scene == null || worldView.getId() != 0)
		{
			return;
		}

		// The snapshot's identity also keys the coarse cache in coarseChunksFor.
		Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
		if (chunks.isEmpty())
		{
			return;
		}
		int plane = worldView.getPlane();
		Map<Long, CoarseChunk> coarse = coarseChunksFor(chunks, plane);
		// Near distance is clamped to 0..300, and medium to at least near+1 and at most 6000. For
		// example, near 500 becomes 300, and medium 100 then becomes 301.
		int nearTileDetail = Math.max(0, Math.min(300, config.knownTileNearDistance()));
		int mediumTileDetail = Math.max(nearTileDetail + 1, Math.min(6000, config.knownTileMediumDistance()));
		long nearTileDetailSquared = (long) nearTileDetail * nearTileDetail;
		long mediumTileDetailSquared = (long) mediumTileDetail * mediumTileDetail;
		int playerX = playerLocation.getX();
		int playerY = playerLocation.getY();
		int baseX = scene.getBaseX();
		int baseY = scene.getBaseY();
		int yaw = client.getCameraYaw();
		int pitch = client.getCameraPitch();
		// The SINE14 and COSINE14 entries are scaled by 65536, so dividing gives ordinary sine and
		// cosine values.
		double sinYaw = Perspective.SINE14[yaw] / 65536.0;
		double cosYaw = Perspective.COSINE14[yaw] / 65536.0;
		double sinPitch = Perspective.SINE14[pitch] / 65536.0;
		double cosPitch = Perspective.COSINE14[pitch] / 65536.0;
		int cameraX = client.getCameraX();
		int cameraY = client.getCameraY();
		int cameraZ = client.getCameraZ();
		int scale = client.getScale();
		int viewportX = client.getViewportXOffset();
		int viewportY = client.getViewportYOffset();
		int viewportWidth = client.getViewportWidth();
		int viewportHeight = client.getViewportHeight();
		gpuViewportX = viewportX;
		gpuViewportY = viewportY;
		// Forced to at least 1 so putGpuVertex never divides by zero.
		gpuViewportWidth = Math.max(1, viewportWidth);
		gpuViewportHeight = Math.max(1, viewportHeight);
		Rectangle viewport = new Rectangle(viewportX, viewportY, viewportWidth, viewportHeight);
		// Clears the vertex buffer and polygon queue left from the previous frame.
		beginGpuFrame();

		for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
		{
			int key = entry.getKey();
			// The key packs plane in bits 20 and up, chunk X in bits 10 to 19 and chunk Y in bits
			// 0 to 9, each times 16 tiles. For example, (200 << 10) | 300 on plane 0 gives chunk
			// origin 3200, 4800.
			if ((key >>> 20) != plane)
			{
				continue;
			}
			int chunkX = ((key >>> 10) & 0x3ff) << 4;
			int chunkY = (key & 0x3ff) << 4;
			KnownTileMemory.ChunkData chunk = entry.getValue();
			int averageColor = chunk.averageColor();
			// A negative average colour means the chunk has none to draw.
			if (averageColor < 0)
			{
				continue;
			}

			// For example, chunkX 3216 gives group 3200 (floorDiv 25 × 128), with its centre at
			// 3264.
			int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			int groupDx = groupX + COARSE_TILE_SIZE / 2 - playerX;
			int groupDy = groupY + COARSE_TILE_SIZE / 2 - playerY;
			// Groups whose centre lies beyond medium distance are skipped here. The coarse loop
			// below draws exactly those groups (its test is the complement), so no group is drawn
			// twice.
			if ((long) groupDx * groupDx + (long) groupDy * groupDy > mediumTileDetailSquared)
			{
				continue;
			}
			int centerDx = chunkX + 8 - playerX;
			int centerDy = chunkY + 8 - playerY;
			int localCenterX = (chunkX + 8 - baseX) * TILE_UNITS;
			int localCenterY = (chunkY + 8 - baseY) * TILE_UNITS;
			int centerHeight = chunk.averageHeight();
			// One average-coloured quad per chunk when near detail is off, the chunk centre is
			// beyond near distance, or a tile there would be under MIN_TILE_DETAIL_PIXELS wide.
			if (nearTileDetail == 0
				|| (long) centerDx * centerDx + (long) centerDy * centerDy > nearTileDetailSquared
				|| !tileDetailHasEnoughPixels(
					localCenterX, localCenterY, cameraX, cameraY, cameraZ, centerHeight,
					scale, sinYaw, cosYaw, sinPitch, cosPitch))
			{
				drawChunk(viewport, chunkX, chunkY, 16, averageColor, chunk.boundaryHeights(),
					baseX, baseY, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight,
					sinYaw, cosYaw, sinPitch, cosPitch, this::appendGpuPolygon);
				continue;
			}

			// Walks known tile indices until nextKnownIndex returns a negative value. An index is
			// y × 16 + x within the chunk, so index 37 is tile (5, 2).
			for (int index = chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1))
			{
				int tileX = chunkX + (index & 15);
				int tileY = chunkY + (index >>> 4);
				// Tiles inside the loaded scene are skipped, so per-tile colour is drawn only
				// outside it.
				if (WorldPoint.isInScene(worldView, tileX, tileY))
				{
					continue;
				}
				drawTile(viewport, tileX, tileY, chunk.colorAt(index), chunk.cornerHeights(index),
					baseX, baseY, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight,
					sinYaw, cosYaw, sinPitch, cosPitch, this::appendGpuPolygon);
			}
		}

		for (CoarseChunk chunk : coarse.values())
		{
			int centerDx = chunk.worldX + COARSE_TILE_SIZE / 2 - playerX;
			int centerDy = chunk.worldY + COARSE_TILE_SIZE / 2 - playerY;
			// Groups within medium distance were already drawn per chunk or per tile above.
			if ((long) centerDx * centerDx + (long) centerDy * centerDy <= mediumTileDetailSquared)
			{
				continue;
			}
			drawChunk(viewport, chunk.worldX, chunk.worldY, COARSE_TILE_SIZE, chunk.color, chunk.cornerHeights,
				baseX, baseY, cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight,
				sinYaw, cosYaw, sinPitch, cosPitch, this::appendGpuPolygon);
		}
		// Sorts, uploads and draws everything queued this frame.
		flushGpuFrame();
	}

	private void beginGpuFrame()
	{
		gpuVertices.clear();
		gpuPolygons.clear();
	}

	/**
	 * Queued rather than written at once so flushGpuFrame can sort by depth first.
	 */
	private void appendGpuPolygon(Polygon polygon, int packedColor, double viewDepth)
	{
		gpuPolygons.add(new QueuedPolygon(polygon, packedColor, viewDepth));
	}

	private void appendGpuVertices(Polygon polygon, int packedColor)
	{
		// 36 floats = 2 triangles × 3 vertices × 6 floats (x, y, r, g, b, a).
		ensureGpuCapacity(36);
		int r5 = (packedColor >>> 11) & 0x1f;
		int g6 = (packedColor >>> 5) & 0x3f;
		int b5 = packedColor & 0x1f;
		// Expands 5 and 6-bit channels by repeating their top bits. For example, r5 31 gives 248 |
		// 7 = 255, and r5 16 gives 128 | 4 = 132.
		float red = ((r5 << 3) | (r5 >>> 2)) / 255f;
		float green = ((g6 << 2) | (g6 >>> 4)) / 255f;
		float blue = ((b5 << 3) | (b5 >>> 2)) / 255f;
		float alpha = COLOR_ALPHA / 255f;
		// Splits the quad into triangles 0-1-2 and 0-2-3, using projectQuad's corner order NW, NE,
		// SE, SW.
		putGpuVertex(polygon, 0, red, green, blue, alpha);
		putGpuVertex(polygon, 1, red, green, blue, alpha);
		putGpuVertex(polygon, 2, red, green, blue, alpha);
		putGpuVertex(polygon, 0, red, green, blue, alpha);
		putGpuVertex(polygon, 2, red, green, blue, alpha);
		putGpuVertex(polygon, 3, red, green, blue, alpha);
	}

	private void putGpuVertex(Polygon polygon, int index, float red, float green, float blue, float alpha)
	{
		// Maps pixels to clip space: viewportX gives -1 and the right edge +1, and y is flipped so
		// the top is +1. For example, 200 px into an 800 px width gives 200/800×2−1 = -0.5.
		float x = ((float) (polygon.xpoints[index] - gpuViewportX) / gpuViewportWidth) * 2f - 1f;
		float y = 1f - ((float) (polygon.ypoints[index] - gpuViewportY) / gpuViewportHeight) * 2f;
		gpuVertices.put(x).put(y).put(red).put(green).put(blue).put(alpha);
	}

	private void ensureGpuCapacity(int additionalFloats)
	{
		if (gpuVertices.remaining() >= additionalFloats)
		{
			return;
		}
		// Doubles capacity, or grows to exactly what is needed if that is larger. For example, 100
		// floats of capacity with 98 used and 36 needed gives 200.
		int newCapacity = Math.max(gpuVertices.capacity() * 2, gpuVertices.position() + additionalFloats);
		FloatBuffer expanded = BufferUtils.createFloatBuffer(newCapacity);
		// flip then put copies only the floats written so far and leaves the position after them,
		// so appending continues where it stopped.
		gpuVertices.flip();
		expanded.put(gpuVertices);
		gpuVertices = expanded;
	}

	private void flushGpuFrame()
	{
		// Far polygons are written first. With depth testing off, nearer quads are drawn later and
		// land on top.
		gpuPolygons.sort(Comparator.<QueuedPolygon>comparingDouble(queued -> queued.viewDepth).reversed());
		for (QueuedPolygon queued : gpuPolygons)
		{
			appendGpuVertices(queued.polygon, queued.color);
		}
		// Six floats per vertex.
		int vertexCount = gpuVertices.position() / 6;
		if (vertexCount == 0)
		{
			return;
		}
		ensureGpuResources();
		// Still zero when an earlier failure on this context stops ensureGpuResources from
		// building the program.
		if (gpuProgram == 0)
		{
			return;
		}
		// Flips so glBufferData uploads from 0 up to the last written float.
		gpuVertices.flip();

		// The GPU plugin's GL state is saved here and restored in finally, even if the draw
		// throws, so its own rendering continues unchanged.
		int previousProgram = GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM);
		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
		boolean depthEnabled = GL30C.glIsEnabled(GL30C.GL_DEPTH_TEST);
		boolean cullEnabled = GL30C.glIsEnabled(GL30C.GL_CULL_FACE);
		boolean blendEnabled = GL30C.glIsEnabled(GL30C.GL_BLEND);
		boolean depthWrite = GL30C.glGetBoolean(GL30C.GL_DEPTH_WRITEMASK);
		int blendSrcRgb = GL30C.glGetInteger(GL30C.GL_BLEND_SRC_RGB);
		int blendDstRgb = GL30C.glGetInteger(GL30C.GL_BLEND_DST_RGB);
		int blendSrcAlpha = GL30C.glGetInteger(GL30C.GL_BLEND_SRC_ALPHA);
		int blendDstAlpha = GL30C.glGetInteger(GL30C.GL_BLEND_DST_ALPHA);
		try
		{
			GL30C.glUseProgram(gpuProgram);
			GL30C.glBindVertexArray(gpuVertexArray);
			GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, gpuVertexBuffer);
			GL30C.glBufferData(GL30C.GL_ARRAY_BUFFER, gpuVertices, GL30C.GL_STREAM_DRAW);
			// Depth test and culling are off so the quads appear regardless of the scene depth
			// buffer or winding. The depth mask is off so they leave depth untouched.
			GL30C.glDisable(GL30C.GL_DEPTH_TEST);
			GL30C.glDepthMask(false);
			GL30C.glDisable(GL30C.GL_CULL_FACE);
			GL30C.glEnable(GL30C.GL_BLEND);
			// Alpha blending for colour; the alpha channel itself is accumulated additively.
			GL30C.glBlendFuncSeparate(
				GL30C.GL_SRC_ALPHA, GL30C.GL_ONE_MINUS_SRC_ALPHA,
				GL30C.GL_ONE, GL30C.GL_ONE);
			GL30C.glDrawArrays(GL30C.GL_TRIANGLES, 0, vertexCount);
		}
		finally
		{
			GL30C.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
			GL30C.glDepthMask(depthWrite);
			setEnabled(GL30C.GL_DEPTH_TEST, depthEnabled);
			setEnabled(GL30C.GL_CULL_FACE, cullEnabled);
			setEnabled(GL30C.GL_BLEND, blendEnabled);
			GL30C.glUseProgram(previousProgram);
			GL30C.glBindVertexArray(previousVertexArray);
			GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
		}
	}

	private void ensureGpuResources()
	{
		GLCapabilities currentCapabilities = GL.getCapabilities();
		// A new capabilities object means a new context, so old handles are dropped and the
		// failure flags cleared to allow one more attempt.
		if (gpuCapabilities != currentCapabilities)
		{
			gpuCapabilities = currentCapabilities;
			gpuProgram = 0;
			gpuVertexArray = 0;
			gpuVertexBuffer = 0;
			gpuRenderFailed = false;
			gpuErrorLogged = false;
		}
		if (gpuProgram != 0 || gpuRenderFailed)
		{
			return;
		}
		int previousVertexArray = GL30C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		int previousArrayBuffer = GL30C.glGetInteger(GL30C.GL_ARRAY_BUFFER_BINDING);
		// Positions arrive already in clip space, so the vertex shader only passes them and the
		// colour through.
		int vertexShader = compileShader(GL30C.GL_VERTEX_SHADER, "#version 330 core\n"
			+ "layout(location=0) in vec2 position;\n"
			+ "layout(location=1) in vec4 tileColor;\n"
			+ "out vec4 color;\n"
			+ "void main(){ gl_Position=vec4(position,0.0,1.0); color=tileColor; }\n");
		int fragmentShader = compileShader(GL30C.GL_FRAGMENT_SHADER, "#version 330 core\n"
			+ "in vec4 color;\n"
			+ "out vec4 outputColor;\n"
			+ "void main(){ outputColor=color; }\n");
		gpuProgram = GL30C.glCreateProgram();
		GL30C.glAttachShader(gpuProgram, vertexShader);
		GL30C.glAttachShader(gpuProgram, fragmentShader);
		GL30C.glLinkProgram(gpuProgram);
		GL30C.glDeleteShader(vertexShader);
		GL30C.glDeleteShader(fragmentShader);
		// On link failure the program is deleted and an IllegalStateException thrown, which the
		// proxy handler catches and records in gpuRenderFailed.
		if (GL30C.glGetProgrami(gpuProgram, GL30C.GL_LINK_STATUS) == GL30C.GL_FALSE)
		{
			String error = GL30C.glGetProgramInfoLog(gpuProgram);
			GL30C.glDeleteProgram(gpuProgram);
			gpuProgram = 0;
			throw new IllegalStateException("Known tile shader link failed: " + error);
		}
		gpuVertexArray = GL30C.glGenVertexArrays();
		gpuVertexBuffer = GL30C.glGenBuffers();
		GL30C.glBindVertexArray(gpuVertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, gpuVertexBuffer);
		GL30C.glEnableVertexAttribArray(0);
		// The stride is 24 bytes (6 floats): position is 2 floats at offset 0 and colour is 4
		// floats at byte offset 8.
		GL30C.glVertexAttribPointer(0, 2, GL30C.GL_FLOAT, false, 24, 0);
		GL30C.glEnableVertexAttribArray(1);
		GL30C.glVertexAttribPointer(1, 4, GL30C.GL_FLOAT, false, 24, 8);
		// Restores the bindings that were active before setup.
		GL30C.glBindVertexArray(previousVertexArray);
		GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, previousArrayBuffer);
	}

	private static int compileShader(int type, String source)
	{
		int shader = GL30C.glCreateShader(type);
		GL30C.glShaderSource(shader, source);
		GL30C.glCompileShader(shader);
		// A failed shader is deleted and its info log is put into the thrown exception.
		if (GL30C.glGetShaderi(shader, GL30C.GL_COMPILE_STATUS) != GL30C.GL_TRUE)
		{
			String error = GL30C.glGetShaderInfoLog(shader);
			GL30C.glDeleteShader(shader);
			throw new IllegalStateException("Known tile shader compile failed: " + error);
		}
		return shader;
	}

	private static void setEnabled(int capability, boolean enabled)
	{
		if (enabled)
		{
			GL30C.glEnable(capability);
		}
		else
		{
			GL30C.glDisable(capability);
		}
	}

	private Map<Long, CoarseChunk> coarseChunksFor(Map<Integer, KnownTileMemory.ChunkData> chunks, int plane)
	{
		// Reuses the cache only for the same snapshot map instance and plane; otherwise every
		// group is rebuilt.
		if (coarseSource == chunks && coarsePlane == plane)
		{
			return coarseChunks;
		}

		Map<Long, CoarseAccumulator> accumulators = new HashMap<>();
		for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
		{
			int key = entry.getKey();
			if ((key >>> 20) != plane)
			{
				continue;
			}
			int chunkX = ((key >>> 10) & 0x3ff) << 4;
			int chunkY = (key & 0x3ff) << 4;
			int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
			// groupX goes in the high 32 bits and groupY in the low 32. The mask stops a negative
			// groupY from overwriting the high half.
			long groupKey = ((long) groupX << 32) | (groupY & 0xffffffffL);
			accumulators.computeIfAbsent(groupKey, ignored -> new CoarseAccumulator(groupX, groupY))
				.add(entry.getValue(), chunkX, chunkY);
		}

		Map<Long, CoarseChunk> result = new HashMap<>(accumulators.size());
		for (Map.Entry<Long, CoarseAccumulator> entry : accumulators.entrySet())
		{
			CoarseChunk chunk = entry.getValue().toChunk();
			// toChunk returns null for groups without known tiles, so they are left out.
			if (chunk != null)
			{
				result.put(entry.getKey(), chunk);
			}
		}
		coarseSource = chunks;
		coarsePlane = plane;
		coarseChunks = result;
		return result;
	}

	private static void drawChunk(Rectangle viewport, int worldX, int worldY, int sizeTiles, int color,
										 int[] cornerHeights, int baseX, int baseY, int cameraX, int cameraY,
										 int cameraZ, int scale, int viewportX, int viewportY, int viewportWidth,
										 int viewportHeight, double sinYaw, double cosYaw, double sinPitch,
										 double cosPitch, PolygonSink sink)
	{
		Polygon polygon = projectQuad(viewport, worldX, worldY, sizeTiles, cornerHeights, baseX, baseY,
			cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight,
			sinYaw, cosYaw, sinPitch, cosPitch);
		if (polygon != null)
		{
			// The depth point is the quad centre at the mean of its four corner heights.
			double centerHeight = (cornerHeights[0] + cornerHeights[1]
				+ cornerHeights[2] + cornerHeights[3]) / 4.0;
			double localX = (worldX - baseX + sizeTiles / 2.0) * TILE_UNITS;
			double localY = (worldY - baseY + sizeTiles / 2.0) * TILE_UNITS;
			double dx = localX - cameraX;
			double dy = localY - cameraY;
			double yawY = dy * cosYaw - dx * sinYaw;
			// Same depth formula as project, used only to order queued polygons.
			double viewDepth = yawY * cosPitch + (centerHeight - cameraZ) * sinPitch;
			sink.draw(polygon, color, viewDepth);
		}
	}

	private static void drawTile(Rectangle viewport, int worldX, int worldY, int color,
									  int[] cornerHeights, int baseX, int baseY, int cameraX, int cameraY,
									  int cameraZ, int scale, int viewportX, int viewportY, int viewportWidth,
									  int viewportHeight, double sinYaw, double cosYaw, double sinPitch,
									  double cosPitch, PolygonSink sink)
	{
		// A single tile is drawn as a one-tile quad.
		drawChunk(viewport, worldX, worldY, 1, color, cornerHeights, baseX, baseY, cameraX, cameraY,
			cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight,
			sinYaw, cosYaw, sinPitch, cosPitch, sink);
	}

	private static boolean tileDetailHasEnoughPixels(int localX, int localY, int cameraX, int cameraY,
		int cameraZ, int height, int scale, double sinYaw, double cosYaw, double sinPitch, double cosPitch)
	{
		double dx = localX - cameraX;
		double dy = localY - cameraY;
		double yawY = dy * cosYaw - dx * sinYaw;
		double depth = yawY * cosPitch + (height - cameraZ) * sinPitch;
		// Depth must pass the same near limit as project. For example, scale 512 at depth 32768
		// gives 128×512/32768 = 2 px, which is enough; depth 40000 gives 1.6 px, which is not.
		return depth > 50 && TILE_UNITS * (double) scale / depth >= MIN_TILE_DETAIL_PIXELS;
	}

	private static Polygon projectQuad(Rectangle viewport, int worldX, int worldY, int sizeTiles,
											int[] cornerHeights, int baseX, int baseY, int cameraX, int cameraY,
											int cameraZ, int scale, int viewportX, int viewportY, int viewportWidth,
											int viewportHeight, double sinYaw, double cosYaw, double sinPitch,
											double cosPitch)
	{
		int x = (worldX - baseX) * TILE_UNITS;
		int y = (worldY - baseY) * TILE_UNITS;
		int size = sizeTiles * TILE_UNITS;
		// Corner heights are in SW, SE, NE, NW order. Their integer mean is used for the centre
		// test.
		int centerHeight = (cornerHeights[0] + cornerHeights[1] + cornerHeights[2] + cornerHeights[3]) / 4;
		// The quad is rejected early if its centre falls more than 64 px outside the viewport or
		// too close in depth.
		if (project(x + size / 2, y + size / 2, centerHeight, cameraX, cameraY,
			cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight, sinYaw, cosYaw, sinPitch, cosPitch, 64) == null)
		{
			return null;
		}
		// Corners may lie up to 128 px outside the viewport, so quads crossing the edge keep their
		// shape.
		Point southWest = project(x, y, cornerHeights[0], cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight, sinYaw,
			cosYaw, sinPitch, cosPitch, TILE_UNITS);
		Point southEast = project(x + size, y, cornerHeights[1], cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight, sinYaw,
			cosYaw, sinPitch, cosPitch, TILE_UNITS);
		Point northEast = project(x + size, y + size, cornerHeights[2], cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight, sinYaw,
			cosYaw, sinPitch, cosPitch, TILE_UNITS);
		Point northWest = project(x, y + size, cornerHeights[3], cameraX, cameraY, cameraZ, scale, viewportX, viewportY, viewportWidth, viewportHeight, sinYaw,
			cosYaw, sinPitch, cosPitch, TILE_UNITS);
		if (northWest == null || northEast == null || southEast == null || southWest == null)
		{
			return null;
		}

		Polygon polygon = new Polygon(
			new int[] {northWest.getX(), northEast.getX(), southEast.getX(), southWest.getX()},
			new int[] {northWest.getY(), northEast.getY(), southEast.getY(), southWest.getY()},
			4);
		// Kept only if the polygon's bounding box overlaps the viewport.
		return polygon.getBounds().intersects(viewport) ? polygon : null;
	}

	private static Point project(int worldX, int worldY, int height, int cameraX, int cameraY, int cameraZ, int scale,
											int viewportX, int viewportY, int viewportWidth, int viewportHeight,
											double sinYaw, double cosYaw, double sinPitch, double cosPitch, int margin)
	{
		double dx = worldX - cameraX;
		double dy = worldY - cameraY;
		double dz = height - cameraZ;
		// Rotates the camera-relative offset by yaw; yawY is the forward distance on the ground
		// plane.
		double yawX = dx * cosYaw + dy * sinYaw;
		double yawY = dy * cosYaw - dx * sinYaw;
		double depth = yawY * cosPitch + dz * sinPitch;
		// Points with depth under 50 are rejected, which also keeps the divide below away from
		// tiny or negative depths.
		if (depth < 50)
		{
			return null;
		}
		// Tilting by pitch gives the vertical offset used for screen Y.
		double vertical = dz * cosPitch - yawY * sinPitch;
		// Perspective divide by depth times scale, measured from the viewport centre.
		int screenX = viewportX + viewportWidth / 2 + (int) (yawX * scale / depth);
		int screenY = viewportY + viewportHeight / 2 + (int) (vertical * scale / depth);
		if (screenX < viewportX - margin || screenX > viewportX + viewportWidth + margin
			|| screenY < viewportY - margin || screenY > viewportY + viewportHeight + margin)
		{
			return null;
		}
		return new Point(screenX, screenY);
	}

	/** Expands an RGB565 value to an opaque colour, caching the result per packed value. */
	private static Color color(int packed)
	{
		// packed must be 0..65535, the range of the cache array.
		Color cached = COLORS[packed];
		if (cached == null)
		{
			int red5 = (packed >>> 11) & 0x1f;
			int green6 = (packed >>> 5) & 0x3f;
			int blue5 = packed & 0x1f;
			int red = (red5 << 3) | (red5 >>> 2);
			int green = (green6 << 2) | (green6 >>> 4);
			int blue = (blue5 << 3) | (blue5 >>> 2);
			cached = new Color(red, green, blue, COLOR_ALPHA);
			COLORS[packed] = cached;
		}
		return cached;
	}

	/**
	 * Sums colour, tile and height totals from each chunk of one 128×128 tile group to build a
	 * CoarseChunk.
	 */
	private static final class CoarseAccumulator
	{
		private final int worldX;
		private final int worldY;
		private final int[] cornerHeights = new int[4];
		private final boolean[] cornerHeightsKnown = new boolean[4];
		private long red;
		private long green;
		private long blue;
		private long count;
		private long heightSum;
		private long heightCount;

		private CoarseAccumulator(int worldX, int worldY)
		{
			this.worldX = worldX;
			this.worldY = worldY;
		}

		private void add(KnownTileMemory.ChunkData chunk, int chunkX, int chunkY)
		{
			red += chunk.redTotal();
			green += chunk.greenTotal();
			blue += chunk.blueTotal();
			count += chunk.knownTileCount();
			heightSum += chunk.heightTotal();
			heightCount += chunk.heightValueCount();
			// Each group corner takes its height from the matching corner tile of the chunk at
			// that corner. For example, index 15 is tile (15, 0) in the south-east chunk at worldX
			// + 112.
			if (chunk.hasHeights(0) && chunkX == worldX && chunkY == worldY)
			{
				setCorner(0, chunk.heightAt(0, 0));
			}
			if (chunk.hasHeights(15) && chunkX == worldX + COARSE_TILE_SIZE - 16 && chunkY == worldY)
			{
				setCorner(1, chunk.heightAt(15, 1));
			}
			if (chunk.hasHeights(255)
				&& chunkX == worldX + COARSE_TILE_SIZE - 16 && chunkY == worldY + COARSE_TILE_SIZE - 16)
			{
				setCorner(2, chunk.heightAt(255, 2));
			}
			if (chunk.hasHeights(240)
				&& chunkX == worldX && chunkY == worldY + COARSE_TILE_SIZE - 16)
			{
				setCorner(3, chunk.heightAt(240, 3));
			}
		}

		private void setCorner(int index, int height)
		{
			cornerHeights[index] = height;
			cornerHeightsKnown[index] = true;
		}

		private CoarseChunk toChunk()
		{
			if (count == 0)
			{
				return null;
			}
			// Per-channel mean of the summed totals over known tiles, packed as 0xRRGGBB. For
			// example, a red total of 2000 over 10 tiles gives 200.
			int rgb = ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
			// Corners with no matching chunk height fall back to the group's average height, or 0
			// if there are no heights.
			int averageHeight = heightCount == 0 ? 0 : (int) (heightSum / heightCount);
			for (int i = 0; i < cornerHeights.length; i++)
			{
				if (!cornerHeightsKnown[i])
				{
					cornerHeights[i] = averageHeight;
				}
			}
			// The corner array is handed over without copying. Color becomes an unsigned 16-bit
			// value from KnownTileMemory.rgb565.
			return new CoarseChunk(worldX, worldY,
				Short.toUnsignedInt(KnownTileMemory.rgb565(rgb)), cornerHeights);
		}
	}

	/**
	 * Far-distance quad for one group: world origin, packed 16-bit colour and SW, SE, NE, NW
	 * corner heights.
	 */
	private static final class CoarseChunk
	{
		private final int worldX;
		private final int worldY;
		private final int color;
		private final int[] cornerHeights;

		private CoarseChunk(int worldX, int worldY, int color, int[] cornerHeights)
		{
			this.worldX = worldX;
			this.worldY = worldY;
			this.color = color;
			this.cornerHeights = cornerHeights;
		}
	}

	/**
	 * A projected polygon held until the frame's depth sort; viewDepth sets the drawing order.
	 */
	private static final class QueuedPolygon
	{
		private final Polygon polygon;
		private final int color;
		private final double viewDepth;

		private QueuedPolygon(Polygon polygon, int color, double viewDepth)
		{
			this.polygon = polygon;
			this.color = color;
			this.viewDepth = viewDepth;
		}
	}

	/**
	 * Receiver for projected quads; drawUnderScene passes appendGpuPolygon.
	 */
	@FunctionalInterface
	private interface PolygonSink
	{
		void draw(Polygon polygon, int color, double viewDepth);
	}
}
