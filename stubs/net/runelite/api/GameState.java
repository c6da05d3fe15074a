// Stand-in for the game client's API, written for this project.
package net.runelite.api;

public enum GameState
{
	/**
	 * Only two states here; RuneLite's GameState also has LOADING, HOPPING and others.
	 */
	LOGIN_SCREEN,
	LOGGED_IN
}
