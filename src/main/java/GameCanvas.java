import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is the main canvas of the game. It takes care of drawing
 * to the device's display.
 */
public final class GameCanvas extends Canvas
{
	// The game's screen dimensions
	private static int screenWidth;
	/**
	 * Static state means one canvas at a time; a new instance replaces the buffer and its
	 * Graphics.
	 */
	private static int screenHeight;
	
	// The image and graphics objects to which to draw the game's graphics.
	private static Image buffer;
	static Graphics bufferGraphics;
	
	public static GameCanvas instance;
	
	/**
	 * 
	 * Creates a new instance of <code>GameCanvas</code>.
	 *
	 */
	public GameCanvas()
	{
		// Set the canvas to fullscreen mode
		setFullScreenMode(true);
		
		// Get this screen's width and height.
		screenWidth = getWidth();
		// Read after switching to full screen so the buffer covers the whole display.
		screenHeight = getHeight();
		
		// Create the image buffer and the graphics objects
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
	}
	
	/**
	 * Clear the screen.
	 */
	public static void clearScreen()
	{
		// Fills with the current color, so a setColor before clearing sets the background.
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Draws text at the top-left corner of the image buffer.
	 */
	public static void drawText(final String value, final int x, final int y)
	{
		bufferGraphics.drawString(value, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
    
    /**
     * Refreshes the image on the screen by repainting and servicing the repaint. 
     */
    public static void refresh() {
        // instance must be assigned before the first call; serviceRepaints blocks until paint has
        // run, so the drawing is visible before the caller goes on.
        instance.repaint();
        instance.serviceRepaints();
    }
	
    /**
     * Returns the screen width in pixels.
     */
    public static int getScreenWidth()
	{
		return screenWidth;
	}

    /**
     * Returns the screen height in pixels.
     */
    public static int getScreenHeight()
	{
		return screenHeight;
	}
	
    /**
     * Paints the image buffer onto the screen.
     */
	protected final void paint(Graphics g)
	{
		// All drawing goes to the off-screen buffer; painting only copies it.
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
