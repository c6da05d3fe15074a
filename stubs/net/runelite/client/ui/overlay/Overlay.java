// Stand-in for the game client's API, written for this project: something drawn over the game.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay
{
	private OverlayPosition position;
	private OverlayLayer layer;
	private float priority;

	public void setPosition(OverlayPosition position)
	{
		this.position = position;
	}

	public void setLayer(OverlayLayer layer)
	{
		this.layer = layer;
	}

	public void setPriority(float priority)
	{
		this.priority = priority;
	}

	public abstract Dimension render(Graphics2D graphics);
}
