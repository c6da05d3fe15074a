// Stand-in for the game client's API, written for this project: the renderer's draw callbacks.
package net.runelite.api.hooks;

import net.runelite.api.Scene;

public interface DrawCallbacks
{
	/** Called each frame before the scene is drawn. */
	void preSceneDraw(Scene scene);
}
