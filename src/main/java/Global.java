/*
 * Builds the game's shared objects and answers the platform's lifecycle calls. The constructor
 * creates the world, high-score store, canvas and loop, each given this instance, then probes the
 * save store and resets the world. startApp shows the canvas on first start or puts back the
 * current screen on resume. exitApp calls destroyApp before notifyDestroyed, so saving comes
 * before teardown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Global extends MIDlet {

    GameWorld world;
    GameCanvas canvas;
    GameLoop loop;
    HighScoreStore highScores;
    /**
     * These initialisers run before the constructor body, while world and canvas are still null.
     * The generator only stores this reference; its methods read game.canvas and game.world later.
     */
    MapGenerator mapGen = new MapGenerator(this);
    LocalizedText text = new LocalizedText();

    public Global() {
        world = new GameWorld(this);
        highScores = new HighScoreStore();
        canvas = new GameCanvas(this);
        loop = new GameLoop(this);
        world.probeSaveStore();
        world.resetState();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // startApp sets noGameRunning when the canvas is first shown. After a normal start, the
        // options are saved here; saveGame runs only while the flag is still false.
        if (canvas.noGameRunning == false) {
            world.saveGame();
        } else {
            world.saveOptions();
        }
        canvas.releaseAll();

    }

    protected void pauseApp() {
    }

    public void exitApp() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        // A null current screen marks the first start.
        Displayable top = Display.getDisplay(this).getCurrent();
        if (top == null) {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.noGameRunning = true;
            canvas.loadNetImage();
        } else {
            Display.getDisplay(this).setCurrent(top);
            if (top == canvas) {
                canvas.state = 1;
            }
        }
    }
}
