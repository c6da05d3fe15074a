// Stand-in for the game client and its server, written for this project: it puts the player on a world read from
// a map image (one pixel a tile, flat ground), loads the plugins, posts game ticks and draws the frames through the
// GPU renderer stand-in.
package net.runelite.client;

import com.google.inject.Guice;
import com.google.inject.Injector;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Scene;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.gpu.GpuPlugin;
import org.lwjgl.glfw.GLFW;

public class RuneLite
{
	private static final int SCENE_SIZE = 104;
	/** The scene is built again, centred, when the player comes this close to its edge. */
	private static final int SCENE_EDGE = 16;
	private static final int TICK_MILLIS = 600;

	public final Client client = new Client();
	public final EventBus eventBus = new EventBus();
	public final ConfigManager configManager = new ConfigManager();
	public final GpuPlugin gpu = new GpuPlugin();
	public final Player player = new Player();
	/** Tiles walked a tick, east and north, while an arrow key is held. */
	public int walkX;
	public int walkY;
	private final BufferedImage map;
	private final List<Plugin> plugins = new ArrayList<>();

	public RuneLite(BufferedImage map)
	{
		this.map = map;
		player.worldView = new WorldView();
		player.worldLocation = new WorldPoint(map.getWidth() / 2, map.getHeight() / 2);
		client.localPlayer = player;
		client.topLevelWorldView = player.worldView;
		client.drawCallbacks = gpu;
		client.gameState = GameState.LOGGED_IN;
		client.cameraPitch = 1024;
		client.scale = 512;
		client.viewportWidth = 800;
		client.viewportHeight = 600;
		buildScene();
	}

	public static void main(String[] args) throws Exception
	{
		RuneLite runeLite = new RuneLite(ImageIO.read(new File(args[0])));
		runeLite.gpu.open(runeLite.client.viewportWidth, runeLite.client.viewportHeight, "Game client");
		GLFW.glfwSetKeyCallback(runeLite.gpu.window, (window, key, scancode, action, mods) -> runeLite.key(key, action));
		runeLite.loadPlugins();
		long nextTick = 0;
		while (!GLFW.glfwWindowShouldClose(runeLite.gpu.window))
		{
			if (System.currentTimeMillis() >= nextTick)
			{
				nextTick = System.currentTimeMillis() + TICK_MILLIS;
				runeLite.tick();
			}
			runeLite.gpu.clear();
			runeLite.client.getDrawCallbacks().preSceneDraw(runeLite.scene());
			runeLite.gpu.swap();
			GLFW.glfwWaitEventsTimeout(0.016);
		}
		runeLite.shutDown();
		runeLite.gpu.close();
	}

	/** Builds each plugin given to ExternalPluginManager.loadBuiltin through Guice and starts it. */
	public void loadPlugins() throws Exception
	{
		Injector injector = Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(EventBus.class).toInstance(eventBus);
			binder.bind(ConfigManager.class).toInstance(configManager);
		});
		for (Class<? extends Plugin> type : ExternalPluginManager.BUILTIN)
		{
			Plugin plugin = type.getDeclaredConstructor().newInstance();
			injector.createChildInjector(plugin).injectMembers(plugin);
			eventBus.register(plugin);
			plugin.startUp();
			plugins.add(plugin);
		}
	}

	public void shutDown() throws Exception
	{
		for (Plugin plugin : plugins)
		{
			eventBus.unregister(plugin);
			plugin.shutDown();
		}
		plugins.clear();
	}

	public Scene scene()
	{
		return player.worldView.scene;
	}

	/** Walks the player, rebuilds the scene near its edge, moves the camera along and posts a GameTick. */
	public void tick()
	{
		WorldPoint location = player.worldLocation;
		player.worldLocation = new WorldPoint(location.getX() + walkX, location.getY() + walkY);
		int sceneX = player.worldLocation.getX() - scene().baseX;
		int sceneY = player.worldLocation.getY() - scene().baseY;
		if (Math.min(sceneX, sceneY) < SCENE_EDGE || Math.max(sceneX, sceneY) >= SCENE_SIZE - SCENE_EDGE)
		{
			buildScene();
		}
		followPlayer();
		eventBus.post(new GameTick());
	}

	private void buildScene()
	{
		// Unlike the real client, only plane 0 is filled and every tile height stays 0, so the
		// ground is flat.
		Scene scene = new Scene();
		scene.baseX = player.worldLocation.getX() - SCENE_SIZE / 2;
		scene.baseY = player.worldLocation.getY() - SCENE_SIZE / 2;
		for (int x = 0; x < SCENE_SIZE; x++)
		{
			for (int y = 0; y < SCENE_SIZE; y++)
			{
				// The image's top row is the world's north edge.
				int pixelX = scene.baseX + x;
				int pixelY = map.getHeight() - 1 - (scene.baseY + y);
				if (pixelX >= 0 && pixelY >= 0 && pixelX < map.getWidth() && pixelY < map.getHeight())
				{
					scene.tiles[0][x][y] = new Tile(new SceneTilePaint(map.getRGB(pixelX, pixelY) & 0xffffff));
				}
			}
		}
		player.worldView.scene = scene;
	}

	/** The camera looks along its yaw from 1500 units behind the player and 3000 above the ground. */
	private void followPlayer()
	{
		int yaw = client.cameraYaw;
		int localX = (player.worldLocation.getX() - scene().baseX) * 128 + 64;
		int localY = (player.worldLocation.getY() - scene().baseY) * 128 + 64;
		client.cameraX = localX + (int) ((long) Perspective.SINE14[yaw] * 1500 / 65536);
		client.cameraY = localY - (int) ((long) Perspective.COSINE14[yaw] * 1500 / 65536);
		client.cameraZ = -3000;
	}

	private void key(int key, int action)
	{
		boolean held = action != GLFW.GLFW_RELEASE;
		switch (key)
		{
			case GLFW.GLFW_KEY_UP:
			case GLFW.GLFW_KEY_DOWN:
				walkY = held ? (key == GLFW.GLFW_KEY_UP ? 1 : -1) : 0;
				break;
			case GLFW.GLFW_KEY_RIGHT:
			case GLFW.GLFW_KEY_LEFT:
				walkX = held ? (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1) : 0;
				break;
			case GLFW.GLFW_KEY_Q:
			case GLFW.GLFW_KEY_E:
				if (held)
				{
					client.cameraYaw = (client.cameraYaw + (key == GLFW.GLFW_KEY_Q ? 512 : -512)) & 16383;
					followPlayer();
				}
				break;
			case GLFW.GLFW_KEY_K:
				if (action == GLFW.GLFW_PRESS)
				{
					// Unset means the default, on, so the flip turns it off.
					String value = configManager.getConfiguration("essentialsplus", "knownTileMemory");
					configManager.setConfiguration("essentialsplus", "knownTileMemory",
						value != null && !Boolean.parseBoolean(value));
				}
				break;
			default:
				break;
		}
	}
}
