import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet the way the phone does: MicroEmulator's Headless host starts Global with
 * in-memory record stores, and keys go in through GameCanvas.keyPressed while the frame thread
 * runs. Tests touch the world directly only while the game is paused in the menu, where the frame
 * thread leaves it alone.
 */
public abstract class PhoneHarness {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int BASE = 32;
    static final int WELL = 0;

    Global game;

    /** A fresh phone with empty record stores. */
    Global launch() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Global"});
        return current();
    }

    /** Starts the MIDlet once more on the same host and record stores, as after a restart. */
    Global relaunch() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return current();
    }

    private Global current() {
        game = (Global) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    /**
     * Ends a game that is still running, as its exit item does, before the next phone starts: the
     * host would otherwise destroy it then, saving it into the next phone's record stores.
     */
    @After
    public void quit() {
        if (game != null && MIDletBridge.getCurrentMIDlet() == game) {
            game.exitApp();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses a key and waits until the frame thread has taken it. */
    void press(int keyCode) {
        game.canvas.keyPressed(keyCode);
        waitFor("key " + keyCode + " to be taken", () -> game.canvas.pendingKey == 0);
    }

    void pressAction(int gameAction) {
        press(game.canvas.getKeyCode(gameAction));
    }

    void fire() {
        pressAction(Canvas.FIRE);
    }

    /** From the cover (after the splash) to the main menu with the left soft key. */
    void toMenu() {
        waitFor("the cover", () -> game.canvas.state == 2);
        press(LEFT_SOFT);
        waitFor("the menu", () -> game.canvas.state == 4);
    }

    /** From the main menu page: New Game, then the region; stops on its intro message. */
    void newGame(int region) {
        moveMenuCursor(1);
        fire();
        waitFor("the region page", () -> game.canvas.menuPage == 2);
        moveMenuCursor(region);
        fire();
        waitFor("the intro message", () -> game.canvas.state == 3);
    }

    void moveMenuCursor(int item) {
        while (game.canvas.menuCursor > item) {
            pressAction(Canvas.UP);
        }
        while (game.canvas.menuCursor < item) {
            pressAction(Canvas.DOWN);
        }
    }

    /** Closes a message with FIRE and waits for the map. */
    void toMap() {
        fire();
        waitFor("the map", () -> game.canvas.state == 1 && game.canvas.phase == 1);
    }

    /** A new game in the region, paused in the menu with the threats held still. */
    GameWorld pausedGame(int region) {
        newGame(region);
        toMap();
        pause();
        game.world.glacierChance = game.world.seaChance = game.world.desertChance = 0;
        return game.world;
    }

    void pause() {
        press(LEFT_SOFT);
        waitFor("the menu", () -> game.canvas.state == 4);
    }

    /** Places a building as FIRE on the building card does. Only while paused. */
    void build(int x, int y, int type) {
        game.canvas.cursorX = x;
        game.canvas.cursorY = y;
        game.canvas.buildingIndex = type;
        game.world.placeBuilding(x, y);
    }

    /** Places a building and lets a day pass, with the threats held still, so that it stands. */
    void buildAndFinish(int x, int y, int type) {
        game.world.glacierChance = game.world.seaChance = game.world.desertChance = 0;
        build(x, y, type);
        game.world.updateWorld();
    }

    int unitAt(int x, int y) {
        for (int i = 0; i < game.world.unitCount; i++) {
            if (game.world.units[i][0] == x && game.world.units[i][1] == y) {
                return i;
            }
        }
        return -1;
    }
}
