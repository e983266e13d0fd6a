/*
 * Dispatches script calls by name to console output, drawing on GameCanvas's static off-screen
 * buffer, screen-size queries, random integers and sine or cosine. Arguments arrive in a Vector
 * and must already be boxed as the expected type, Integer for setColor and RND and Double for
 * drawLine, SIN and COS. A name that matches no branch returns Integer 0 instead of failing,
 * unlike the base Interpreter version, which rejects every name.
 */
import java.util.Random;
import java.util.Vector;

public final class BuiltinFunctions extends Interpreter {

    // one generator for all RND calls, so calls within the same millisecond differ
    private Random random = new Random();

    public final Object callExternal(String name, Vector parameters)  {
        // Stays Integer 0 only for unmatched names; every matched branch either assigns a value or
        // sets null.
        Object result = new Integer(0);
        try {
            if (name.equals("println")) {
                String message = "";
                for (int i = 0; i < parameters.size(); i++) {
                    // Arguments are joined with no separator, so "x=" and 5 print as "x=5".
                    message = message + parameters.elementAt(i);
                }
                System.out.println(message);
                result = null;
                // The same text is also drawn at the top-left of the off-screen buffer and shows
                // only after a repaint call.
                GameCanvas.drawText(message, 0, 0);
            } else if (name.equals("setColor")) {
                int red = ((Integer) parameters.elementAt(0)).intValue();
                int green = ((Integer) parameters.elementAt(1)).intValue();
                int blue = ((Integer) parameters.elementAt(2)).intValue();
                GameCanvas.bufferGraphics.setColor(red, green, blue);
                result = null;
            } else if (name.equals("drawLine")) {
                // Coordinates are truncated toward zero by the cast, so 3.9 becomes 3 and -1.5
                // becomes -1.
                int x1 = (int) ((Double) parameters.elementAt(0)).doubleValue();
                int y1 = (int) ((Double) parameters.elementAt(1)).doubleValue();
                int x2 = (int) ((Double) parameters.elementAt(2)).doubleValue();
                int y2 = (int) ((Double) parameters.elementAt(3)).doubleValue();
                GameCanvas.bufferGraphics.drawLine(x1, y1, x2, y2);
                result = null;
            } else if (name.equals("CLS")) {
                GameCanvas.clearScreen();
                result = null;
            } else if (name.equals("repaint")) {
                GameCanvas.refresh();
                result = null;
            } else if (name.equals("getWidth")) {
                result = new Integer(GameCanvas.getScreenWidth());
            } else if (name.equals("getHeight")) {
                result = new Integer(GameCanvas.getScreenHeight());
            } else if (name.equals("RND")) {
                int base = ((Integer) parameters.elementAt(0)).intValue();
                // The mask clears the sign bit so the remainder is never negative; for example
                // nextInt() of -7 masks to 2147483641, and with base 10 that gives 1. A base of 0
                // throws ArithmeticException, which is wrapped below.
                result = new Integer(((random.nextInt() & 0x7fffffff) % base));
            } else if (name.equals("SIN")) {
                double radians = ((Double) parameters.elementAt(0)).doubleValue();
                result = new Double(Math.sin(radians));
            } else if (name.equals("COS")) {
                double radians = ((Double) parameters.elementAt(0)).doubleValue();
                result = new Double(Math.cos(radians));
            }
        } catch (Exception ex) {
            // Cast, index and arithmetic failures in any branch are all reported this way, with
            // the call name and the original exception's text.
            throw new ScriptException("ERROR " + name + " : " + ex);
        }
        return result;

    }
}
