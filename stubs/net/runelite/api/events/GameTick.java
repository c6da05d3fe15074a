// Stand-in for the game client's API, written for this project: posted once a game tick.
package net.runelite.api.events;

public class GameTick
{
}
