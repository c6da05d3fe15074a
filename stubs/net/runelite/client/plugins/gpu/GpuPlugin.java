// Stand-in for the game client's GPU renderer, written for this project: it opens the game window with an
// OpenGL 3.3 core context, clears and swaps each frame, and renders no scene of its own.
package net.runelite.client.plugins.gpu;

import net.runelite.api.Scene;
import net.runelite.api.hooks.DrawCallbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30C;

/**
 * Unlike RuneLite's GpuPlugin, this is not a Plugin subclass.
 */
public class GpuPlugin implements DrawCallbacks
{
	public long window;

	public void open(int width, int height, String title)
	{
		if (!GLFW.glfwInit())
		{
			throw new IllegalStateException("GLFW could not start");
		}
		GLFW.glfwDefaultWindowHints();
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
		GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
		GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
		window = GLFW.glfwCreateWindow(width, height, title, 0, 0);
		if (window == 0)
		{
			throw new IllegalStateException("No OpenGL 3.3 core window could be opened");
		}
		GLFW.glfwMakeContextCurrent(window);
		GL.createCapabilities();
	}

	public void clear()
	{
		GL30C.glClearColor(0f, 0f, 0f, 1f);
		GL30C.glClear(GL30C.GL_COLOR_BUFFER_BIT | GL30C.GL_DEPTH_BUFFER_BIT);
	}

	public void swap()
	{
		GLFW.glfwSwapBuffers(window);
	}

	public void close()
	{
		GL.setCapabilities(null);
		GLFW.glfwDestroyWindow(window);
		GLFW.glfwTerminate();
		window = 0;
	}

	/** The scene itself is not rendered, so the loaded scene stays black. */
	@Override
	public void preSceneDraw(Scene scene)
	{
	}
}
