// Stand-in for the game client's API, written for this project: sine tables of the camera angles.
package net.runelite.api;

public final class Perspective
{
	/** Sine and cosine × 65536 of each angle, in 1/16384 of a turn. */
	public static final int[] SINE14 = new int[16384];
	public static final int[] COSINE14 = new int[16384];

	static
	{
		for (int i = 0; i < SINE14.length; i++)
		{
			double angle = i * 2 * Math.PI / SINE14.length;
			SINE14[i] = (int) Math.round(Math.sin(angle) * 65536);
			COSINE14[i] = (int) Math.round(Math.cos(angle) * 65536);
		}
	}

	private Perspective()
	{
	}
}
