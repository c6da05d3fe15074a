// Stand-in for the game client's API, written for this project.
package net.runelite.api;

public class WorldView
{
	public int id;
	public int plane;
	public Scene scene = new Scene();

	public int getId()
	{
		return id;
	}

	public int getPlane()
	{
		return plane;
	}

	public Scene getScene()
	{
		return scene;
	}
}
