/*
 * Runs the game's frame loop on its own thread, started as soon as the main constructor returns.
 * Each pass reads the clock, calls the canvas update, then switches on the canvas state: the play
 * state drives animation, world ticks, hurricane, quake and the drawing of one phase screen, while
 * other states scroll popups, draw menus and help, time splash screens or advance name entry. The
 * loop shares its counters with the canvas and world through the Global object and sleeps so that
 * each frame lasts about targetFrameMs.
 */
import javax.microedition.lcdui.Canvas;

public class GameLoop extends Thread {
    public Global game;
    public long now;
    public int elapsedMs;
    public int targetFrameMs = 100;
    public long lastEventTime;
    public long lastFrameTime;
    public int slowCounter;
    public int tickCount;
    public int blink;
    public static final int TICKS_PER_UPDATE = 100;
    public int animFrame;


    /**
     * Calls start() at the end, so game and its canvas and world must already be set up when this
     * runs; the first frame may run before the caller continues.
     */
    public GameLoop(Global game) {
        this.game = game;

        tickCount = animFrame = 0;
        start();
    }

    /**
     * Creates the object without starting the thread and leaves game null, so run() on this
     * instance would fail on its first access to game.
     */
    public GameLoop() {}

    public void run() {
        try {
            // isAlive() stays true while this code runs, so the loop only ends when a
            // RuntimeException escapes to the catch below.
            while (isAlive()) {
                now = System.currentTimeMillis();

                game.canvas.update();
                if (game.canvas.state == 1) {
                    // animFrame cycles 0..7; bit 2 gives blink, so blink is 0 for frames 0-3 and 1
                    // for frames 4-7, toggling every four frames.
                    animFrame = (animFrame + 1) & 7;
                    blink = (animFrame >> 2) & 1;

                    tickCount++;
                    // The world advances one day every 100 frames; at the 100 ms target that is
                    // roughly ten seconds per day.
                    if (tickCount >= TICKS_PER_UPDATE) {
                        game.world.updateWorld();
                        game.canvas.dayCount++;
                        tickCount = 0;
                    }

                    if (game.canvas.hurricaneActive) {
                        game.canvas.moveHurricane();
                    }


                    if(game.canvas.showQuake){
                        // quakeOffset counts the remaining quake frames: while it stays above zero
                        // each frame triggers a random event, and the frame that brings it to zero
                        // or below ends the quake.
                        game.canvas.quakeOffset--;
                        if(game.canvas.quakeOffset > 0){
                            game.canvas.randomEvent();
                        }
                        else {
                            game.canvas.endQuake();
                        }
                    }

                    // Once the game has ended, the world neither updates nor redraws.
                    if (!game.world.gameEnded) {
                        game.world.updateProjectiles();
                        if (game.canvas.phase == 1) game.canvas.drawMap();
                        else if (game.canvas.phase == 2) game.canvas.drawBuildingCard();
                        else if (game.canvas.phase == 4) game.canvas.drawMinimap();
                        else if (game.canvas.phase == 3) game.canvas.drawWarehouse();
                        else if (game.canvas.phase == 5) game.canvas.drawBuildingCounts();
                        game.canvas.repaint();
                        game.canvas.serviceRepaints();
                    }
                }

                /* MessagePopup */
                else if (game.canvas.state == 3) {

                    game.canvas.messageX -= game.canvas.scrollSpeed;
                    // messageLen steps through 0..5, moving on once every five frames.
                    slowCounter++;
                    if (slowCounter >= 5) {
                        slowCounter = 0;
                        game.canvas.messageLen++;
                        if (game.canvas.messageLen > 5)
                            game.canvas.messageLen = 0;
                    }

                    game.canvas.drawMessagePopup();
                    // The popup ends once it scrolls past messageEndX. While the game runs it opens
                    // the map; once the game has ended it resets input for the name.
                    if (game.canvas.messageX < game.canvas.messageEndX) {
                        if (!game.world.gameEnded) {
                            game.canvas.openMap();
                        } else {
                            game.canvas.resetInput();
                        }

                    }
                } else if (game.canvas.state == 4/* menu */) {
                    animFrame = (animFrame + 1) & 7;
                    game.canvas.drawMenu();
                } else if (game.canvas.state == 5 /* help */) {
                    game.canvas.drawHelp();
                } else if (game.canvas.state == 7) {

                    // centerY moves up 3 pixels per frame while drawing; lastEventTime is
                    // refreshed on each of those frames, so the 2000 ms wait before the cover is
                    // shown counts from the moment the scroll finishes.
                    if (game.canvas.centerY > 0) {
                        game.canvas.centerY -= 3;
                        game.canvas.drawNetwork();
                        lastEventTime = now;
                    } else if (now - lastEventTime >= 2000L) {
                        lastEventTime = now;
                        game.canvas.showCover();
                    }

                } else if (game.canvas.state == 10) {
                    if (now - lastEventTime >= 1500L) {
                        game.canvas.loadNetScreen(1);
                    }

                    if (now - lastEventTime >= 1500L) {
                        game.canvas.loadNetScreen(2);
                    }

                } else if (game.canvas.state == 2) {
                    if (now - lastEventTime >= 5000L) {
                        game.canvas.showMenu();
                    }
                }

                else if (game.canvas.state == 9/* selectName */) {
                    animFrame = (animFrame + 1) & 7;
                    // A letterTimer of -1 means no letter is pending. Otherwise it counts frames,
                    // and after 10 frames the current letter is committed: the letter state is
                    // cleared and the caret advances, but never beyond the name length or position
                    // 8.
                    if (game.canvas.letterTimer >= 0) {
                        game.canvas.letterTimer++;
                        if (game.canvas.letterTimer >= 10) {
                            game.canvas.letterTimer = -1;
                            game.canvas.letterIndex = 0;
                            game.canvas.lastKey = -1;

                            if (game.canvas.inputCaret < game.canvas.playerName.length() && game.canvas.inputCaret < 8) {
                                game.canvas.inputCaret++;
                            }
                        }
                    }
                }


                // keep a steady frame rate, but always sleep at least 10 ms
                elapsedMs = (int)(System.currentTimeMillis() - now);
                // For example, 30 ms of work gives a 70 ms sleep, while 95 ms of work would give 5
                // ms, which is raised to 10.
                int sleep = targetFrameMs - elapsedMs;
                if (sleep < 10) sleep = 10;
                try{ Thread.sleep(sleep);}catch(Exception e){}
                lastFrameTime = now;
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }

    }

}
