// Stand-in for the game client's API, written for this project.
package net.runelite.api;

public class Tile
{
	public SceneTilePaint sceneTilePaint;

	public Tile(SceneTilePaint sceneTilePaint)
	{
		this.sceneTilePaint = sceneTilePaint;
	}

	public SceneTilePaint getSceneTilePaint()
	{
		return sceneTilePaint;
	}
}
