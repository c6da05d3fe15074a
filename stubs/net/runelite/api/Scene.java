// Stand-in for the game client's API, written for this project: the loaded 104×104 tiles of a world view.
package net.runelite.api;

public class Scene
{
	public int worldViewId;
	public int baseX;
	public int baseY;
	/** Per plane, scene x and scene y. */
	public Tile[][][] tiles = new Tile[4][104][104];
	/** Per plane, the height of each tile corner; one more a side than the tiles. */
	public int[][][] tileHeights = new int[4][105][105];

	public int getWorldViewId()
	{
		return worldViewId;
	}

	public int getBaseX()
	{
		return baseX;
	}

	public int getBaseY()
	{
		return baseY;
	}

	public Tile[][][] getTiles()
	{
		return tiles;
	}

	public int[][][] getTileHeights()
	{
		return tileHeights;
	}
}
