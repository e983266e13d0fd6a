import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet 
{
	// The display for this MIDlet
	private Display display;
	
	/**
	 * Called when MIDlet is started.
	 */
	public void startApp() 
	{
		// Get the display
		display = Display.getDisplay(this);

		// Make the gameCanvas the current display
		display.setCurrent(GameCanvas.instance = new GameCanvas());
		
		// Runs only once the canvas exists and is current, because script output draws through
		// GameCanvas statics and refresh() uses GameCanvas.instance.
		runRes();
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public void pauseApp() 
	{

	}

	/**
	 * Called to signal the MIDlet to terminate.
	 */
	public void destroyApp(boolean unconditional) 
	{
		
	}
    
    public void runRes() {
        BuiltinFunctions interpreter = new BuiltinFunctions();
        
        try {
            // load script
            InputStream scriptStream = getClass().getResourceAsStream("/test");
            InputStreamReader isr = new InputStreamReader(scriptStream, "UTF-8");
            // The buffer is sized from the byte count, which for UTF-8 text is never less than the
            // number of chars; read may return fewer chars than asked, and only those read are
            // loaded.
            char[] source = new char[scriptStream.available()];
            int count = 0;
            int read;
            while (count < source.length && (read = isr.read(source, count, source.length - count)) != -1) {
                count += read;
            }
            interpreter.load(new String(source, 0, count).toCharArray());
            isr.close();
            scriptStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        GameCanvas.drawText("parse", 0, 0);
        GameCanvas.refresh();
    
        try {
            // run() handles a program end itself, so only other script errors arrive here, and
            // they are only printed.
            interpreter.run();
        } catch (ScriptException ex) {
            ex.printStackTrace();
        }
    }
}
