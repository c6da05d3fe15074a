// Stand-in for the game client's API, written for this project: a tile's flat ground colour.
package net.runelite.api;

public class SceneTilePaint
{
	/** 0xRRGGBB, or 0 for a tile with no paint. */
	public int rbg;

	public SceneTilePaint(int rbg)
	{
		this.rbg = rbg;
	}

	public int getRBG()
	{
		return rbg;
	}
}
