// Stand-in for the game client's API, written for this project: the client state that plugins read.
package net.runelite.api;

import net.runelite.api.hooks.DrawCallbacks;

/**
 * This is a class with public fields that tests set directly; RuneLite's Client is an interface.
 */
public class Client
{
	public DrawCallbacks drawCallbacks;
	public GameState gameState = GameState.LOGIN_SCREEN;
	public Player localPlayer;
	public WorldView topLevelWorldView;
	/** Camera angles are in 1/16384 of a turn. */
	public int cameraYaw;
	public int cameraPitch;
	/** Camera position in local units, 128 a tile from the scene's base; heights grow downward. */
	public int cameraX;
	public int cameraY;
	public int cameraZ;
	public int scale;
	public int viewportXOffset;
	public int viewportYOffset;
	public int viewportWidth;
	public int viewportHeight;

	public DrawCallbacks getDrawCallbacks()
	{
		return drawCallbacks;
	}

	public void setDrawCallbacks(DrawCallbacks drawCallbacks)
	{
		this.drawCallbacks = drawCallbacks;
	}

	public GameState getGameState()
	{
		return gameState;
	}

	public Player getLocalPlayer()
	{
		return localPlayer;
	}

	public WorldView getTopLevelWorldView()
	{
		return topLevelWorldView;
	}

	public int getCameraYaw()
	{
		return cameraYaw;
	}

	public int getCameraPitch()
	{
		return cameraPitch;
	}

	public int getCameraX()
	{
		return cameraX;
	}

	public int getCameraY()
	{
		return cameraY;
	}

	public int getCameraZ()
	{
		return cameraZ;
	}

	public int getScale()
	{
		return scale;
	}

	public int getViewportXOffset()
	{
		return viewportXOffset;
	}

	public int getViewportYOffset()
	{
		return viewportYOffset;
	}

	public int getViewportWidth()
	{
		return viewportWidth;
	}

	public int getViewportHeight()
	{
		return viewportHeight;
	}
}
