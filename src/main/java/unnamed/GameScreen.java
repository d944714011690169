package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 *	Every game component must derive from this.
 */
public abstract class GameScreen
{
	/** True after enter() and before unload() runs. Lets the engine skip enter() and unload() for a scene that was already entered. */
	public boolean entered = false;

	/** Lays out the scene after it becomes current. When it returns true the engine syncs the scene's pause state. */
	public abstract boolean layout();

	/** Called when the engine switches away from the scene. Default no-op. */
	public void pause()
	{
	}

	/** Allocates fonts, images and any other resources used by the scene. Default implementation just sets entered = true. */
	public void enter()
	{
		// Once this is set, the engine skips enter() when the scene is staged again. Subclasses
		// call super.enter() at the end of their own enter().
		entered = true;
	}

	/** Reverse of enter(). Subclasses release the resources they allocated. */
	public void unload()
	{
		// Cleared so the next time the scene is staged, enter() runs again.
		entered = false;
	}

	/** Notifies the scene that it has been resumed or paused (used after focus loss/gain). Default no-op. */
	public void setPaused( boolean isResumed )
	{
	}

	/** Called by the engine when a key is pressed, after bitmask normalisation. Default no-op. */
	public void onKeyPressed( int keyCode )
	{
	}

	/** Called by the engine when a key is released. Default no-op. */
	public void onKeyReleased( int keyCode )
	{
	}

	/** Renders the scene into the supplied Graphics context. */
	public abstract void draw( Graphics g );

	/** Per-frame update step. Called by the engine loop before draw(). */
	public abstract void tick();
}
