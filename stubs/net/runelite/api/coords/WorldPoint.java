// Stand-in for the game client's API, written for this project: a tile in world coordinates.
package net.runelite.api.coords;

import net.runelite.api.Scene;
import net.runelite.api.WorldView;

public class WorldPoint
{
	private final int x;
	private final int y;

	public WorldPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	/** Whether the world tile lies in the view's loaded 104×104 scene. */
	public static boolean isInScene(WorldView worldView, int x, int y)
	{
		Scene scene = worldView.getScene();
		return x >= scene.getBaseX() && x < scene.getBaseX() + 104
			&& y >= scene.getBaseY() && y < scene.getBaseY() + 104;
	}
}
