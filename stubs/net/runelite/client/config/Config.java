// Stand-in for the game client's API, written for this project: the type of a plugin's settings.
package net.runelite.client.config;

public interface Config
{
}
