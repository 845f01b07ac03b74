/*
 * Drives the game through its keys on the headless phone, one test per player-facing job: start-up
 * screens, the menu, new games, the map cursor, building, delivery and stages, the panels,
 * pausing, the three threats, the endings, the score name, saving and exit. Each test launches a
 * fresh phone and steps to the menu. It then either presses keys and waits for the frame thread to
 * show the result in canvas fields, or pauses in the menu and calls the world's update methods
 * itself so that days pass only when it asks. The helpers at the end set threat chances, find a
 * cell on a threat's edge and end a game with a score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in JOBS.md, in its order. */
public class GameJobsTest extends PhoneHarness {

    /**
     * Region indices in the order of the region page's items, so moveMenuCursor(region) picks the
     * region.
     */
    static final int NORTH = 0, SOUTH = 1, EAST = 2;
    /** The defence of each region's threat: boiler house, reservoir, dam. */
    static final int[] DEFENCE = {6, 4, 5};

    @Test
    public void startShowsSplashCoverThenMenuWithoutContinue() {
        launch();
        waitFor("the cover", () -> game.canvas.state == 2);
        assertEquals(Player.STARTED, game.canvas.player.getState());
        // The menu arrives without a key; waitFor allows 30 s, well over the five-second cover.
        waitFor("the menu after 5 s", () -> game.canvas.state == 4);
        // firstItem 1 and cursor 1 mean item 0, Continue, is hidden while no game exists.
        assertEquals(1, game.canvas.firstItem);
        assertEquals(1, game.canvas.menuCursor);
    }

    @Test
    public void menuMovesSelectsAndGoesBack() {
        launch();
        toMenu();
        // UP from item 1 would reach hidden item 0, so the cursor must not move.
        pressAction(Canvas.UP);
        assertEquals("the hidden Continue is skipped", 1, game.canvas.menuCursor);
        // Item 3 opens settings (menuPage 1); the first FIRE turns sound off and stops the player,
        // the second turns both back on.
        moveMenuCursor(3);
        fire();
        waitFor("the settings page", () -> game.canvas.menuPage == 1);
        fire();
        assertFalse(game.canvas.soundOn);
        assertNotEquals(Player.STARTED, game.canvas.player.getState());
        fire();
        assertTrue(game.canvas.soundOn);
        assertEquals(Player.STARTED, game.canvas.player.getState());
        // The right soft key returns to page 0 with the cursor kept on the item that opened
        // settings.
        press(RIGHT_SOFT);
        assertEquals(0, game.canvas.menuPage);
        assertEquals(3, game.canvas.menuCursor);
        // Item 1 opens the region page (menuPage 2); LEFT goes back with the cursor on item 1.
        moveMenuCursor(1);
        fire();
        assertEquals(2, game.canvas.menuPage);
        pressAction(Canvas.LEFT);
        assertEquals(0, game.canvas.menuPage);
        assertEquals(1, game.canvas.menuCursor);
    }

    @Test
    public void newGameInEachRegionBuildsMapStockAndThreat() {
        launch();
        toMenu();
        // Each pass starts from the menu left by the previous pass's pause(); newGame moves the
        // cursor to item 1 itself.
        for (int region = NORTH; region <= EAST; region++) {
            newGame(region);
            MapGenerator map = game.mapGen;
            GameWorld world = game.world;
            // The base cell holds code 60; mark bit 0 is clear on the anti-diagonal through the
            // base up to two cells out, and set four cells right and in the corner.
            assertEquals(60, map.tiles[BASE][BASE]);
            for (int d = -2; d <= 2; d++) {
                assertEquals(0, map.marks[BASE + d][BASE - d] & 1);
            }
            assertEquals(1, map.marks[BASE][BASE + 4] & 1);
            assertEquals(1, map.marks[0][0] & 1);
            assertEquals(10, world.counters[2]);
            assertEquals(10, world.counters[3]);
            assertEquals(0, world.unitCount);
            // The region's own threat gets 96 and the other two 48: north raises the glacier, east
            // the sea, south the desert.
            assertEquals(region == NORTH ? 96 : 48, world.glacierChance);
            assertEquals(region == EAST ? 96 : 48, world.seaChance);
            assertEquals(region == SOUTH ? 96 : 48, world.desertChance);
            assertEquals(LocalizedText.introText[0] + " " + LocalizedText.threatDetails[0][region],
                    game.canvas.message);
            toMap();
            pause();
        }
    }

    @Test
    public void mapCursorStaysOnRevealedCellsAndDaysPass() {
        launch();
        toMenu();
        newGame(NORTH);
        toMap();
        int day = game.canvas.dayCount;
        // Each 3 moves the cursor right; the fourth press is refused because BASE + 4 is not
        // revealed.
        for (int i = 0; i < 4; i++) {
            press('3');
        }
        assertEquals("three cells out is revealed, the fourth is not", BASE + 3, game.canvas.cursorX);
        assertEquals(BASE, game.canvas.cursorY);
        press('1');
        assertEquals(BASE + 1, game.canvas.cursorY);
        // Both waits need the frame thread running on the map: the tip scrolls and the day counter
        // advances by itself.
        waitFor("the tip to scroll", () -> game.canvas.tipScroll < 170);
        waitFor("a day to pass", () -> game.canvas.dayCount == day + 1);
    }

    @Test
    public void buildPaysPlacesSiteAndStandsNextDay() {
        launch();
        toMenu();
        GameWorld world = pausedGame(NORTH);
        // Sets the two cells right of the base to code 1 so that only stock decides whether a
        // build succeeds.
        game.mapGen.tiles[BASE][BASE + 1] = 1;
        game.mapGen.tiles[BASE][BASE + 2] = 1;
        // With a game paused, cursor 0 is Continue, which toMap's FIRE selects.
        moveMenuCursor(0);
        toMap();
        press('3');
        fire();
        // The first FIRE opens the card (phase 2), the second places the building: site code 45,
        // stock 10 to 9, one unit.
        waitFor("the building card", () -> game.canvas.phase == 2 && game.canvas.canAfford);
        fire();
        assertEquals(1, game.canvas.phase);
        assertEquals(45, game.mapGen.tiles[BASE][BASE + 1]);
        assertEquals(9, world.counters[2]);
        assertEquals(1, world.unitCount);

        // One updateWorld is one day: the site becomes the well's tile, and two projectiles
        // appear, the well's own and its porter.
        pause();
        world.updateWorld();
        assertEquals(GameCanvas.BUILDING_TILES[WELL], game.mapGen.tiles[BASE][BASE + 1]);
        assertEquals(2, world.projectileCount);
        assertEquals(WELL, world.projectiles[0][GameWorld.PR_TYPE]);
        assertEquals(GameWorld.PORTER_TYPE, world.projectiles[1][GameWorld.PR_TYPE]);

        // With stock 0 the card shows canAfford false and FIRE closes it without building: the
        // tile stays 1 and the unit count 1.
        world.counters[2] = 0;
        toMap();
        press('3');
        fire();
        waitFor("the card without stock", () -> game.canvas.phase == 2 && !game.canvas.canAfford);
        fire();
        assertEquals(1, game.canvas.phase);
        assertEquals(1, game.mapGen.tiles[BASE][BASE + 2]);
        assertEquals(1, world.unitCount);
    }

    @Test
    public void wellBesideWaterDeliversAndStagesAdvance() {
        launch();
        toMenu();
        GameWorld world = pausedGame(NORTH);
        // Puts code 3 next to the well's spot at BASE + 1, the water the test name speaks of.
        game.mapGen.tiles[BASE][BASE + 2] = 3;
        buildAndFinish(BASE + 1, BASE, WELL);
        // At most 40 days of 100 projectile frames each, stopping once counter 7 shows a delivery.
        for (int day = 0; day < 40 && world.counters[7] == 0; day++) {
            world.updateWorld();
            for (int frame = 0; frame < 100; frame++) {
                world.updateProjectiles();
            }
        }
        assertTrue("water reached the base", world.counters[7] > 0);

        // Stage 2 with stock 10 advances to stage 3 on the next day and shows that stage's
        // building help as a tip.
        world.stage = 2;
        world.counters[2] = 10;
        world.updateWorld();
        assertEquals(3, world.stage);
        assertTrue(game.canvas.showTip);
        assertEquals(LocalizedText.buildingHelp[0][3], game.canvas.tipText);

        // Counter 7 at 20 ends the level: level 2, with the phase-one intro shown in state 3.
        world.counters[7] = 20;
        world.updateWorld();
        assertEquals(2, world.level);
        assertEquals(3, game.canvas.state);
        assertEquals(LocalizedText.introPhaseOne[0], game.canvas.message);
    }

    @Test
    public void warehouseCountsMinimapAndHelpOpenScrollAndClose() {
        launch();
        toMenu();
        newGame(NORTH);
        toMap();
        // Key 0 toggles the warehouse (phase 3), * the list (phase 5), # the minimap (phase 4); 8
        // scrolls a panel by 40.
        press('0');
        assertEquals(3, game.canvas.phase);
        press('8');
        assertEquals(-40, game.canvas.scrollY);
        press('0');
        assertEquals(1, game.canvas.phase);

        press('*');
        assertEquals(5, game.canvas.phase);
        press('8');
        assertEquals(-40, game.canvas.listScroll);
        press('*');
        assertEquals(1, game.canvas.phase);

        press('#');
        assertEquals(4, game.canvas.phase);
        // The frame thread clears redrawMinimap once it has drawn the minimap.
        waitFor("the minimap to be drawn", () -> !game.canvas.redrawMinimap);
        press('#');
        assertEquals(1, game.canvas.phase);

        // The right soft key opens help (state 5), whose list fills on the frame thread; the left
        // soft key goes straight back to phase 1 of the map.
        press(RIGHT_SOFT);
        assertEquals(5, game.canvas.state);
        waitFor("the help list", () -> game.canvas.listLength > 0);
        press('8');
        assertTrue(game.canvas.listOffset < 0);
        press(LEFT_SOFT);
        assertEquals(1, game.canvas.state);
        assertEquals(1, game.canvas.phase);
    }

    @Test
    public void pauseAndContinueReturnToTheSameGame() {
        launch();
        toMenu();
        newGame(NORTH);
        toMap();
        // Moves the cursor first so the continued game can be checked against it.
        press('3');
        int day = game.canvas.dayCount;
        pause();
        assertEquals("Continue is offered", 0, game.canvas.menuCursor);
        fire();
        assertEquals(1, game.canvas.state);
        assertEquals(BASE + 1, game.canvas.cursorX);
        assertEquals(60, game.mapGen.tiles[BASE][BASE]);
        // At least the same day, as days may still pass before the pause takes hold.
        assertTrue(game.canvas.dayCount >= day);
    }

    @Test
    public void eachThreatSpreadsOverBuildingsButNotOverItsDefence() {
        // Each region needs a new phone, so quit() ends the game before the next launch.
        for (int region = NORTH; region <= EAST; region++) {
            launch();
            toMenu();
            GameWorld world = pausedGame(region);
            // A well on the threat's edge must be lost within 400 days; then the region's defence
            // on a new edge cell must still stand, with its tile, after 60 days.
            int[] cell = threatenedCell(region);
            buildAndFinish(cell[0], cell[1], WELL);
            // buildAndFinish zeroes every chance, so the region's threat is turned back on after
            // the building stands.
            setRegionChances(world, region);
            for (int day = 0; day < 400 && unitAt(cell[0], cell[1]) >= 0; day++) {
                world.updateWorld();
            }
            assertEquals("region " + region, -1, unitAt(cell[0], cell[1]));

            // The edge has moved since the first cell was taken, so a new one is found.
            cell = threatenedCell(region);
            int defence = DEFENCE[region];
            buildAndFinish(cell[0], cell[1], defence);
            setRegionChances(world, region);
            for (int day = 0; day < 60; day++) {
                world.updateWorld();
            }
            assertTrue("region " + region, unitAt(cell[0], cell[1]) >= 0);
            assertEquals(GameCanvas.BUILDING_TILES[defence], game.mapGen.tiles[cell[1]][cell[0]]);
            quit();
        }
    }

    @Test
    public void glacierAtTheBaseEndsTheGame() {
        launch();
        toMenu();
        GameWorld world = pausedGame(NORTH);
        setRegionChances(world, NORTH);
        // the glacier's edge one step from the base
        MapGenerator map = game.mapGen;
        // Row BASE + 1's floor exceeds the next row's, the north spreading condition in
        // threatenedCell, and code 9 under it is no ridge code.
        map.floor[BASE + 1] = BASE + 1;
        map.floor[BASE + 2] = BASE;
        map.tiles[BASE + 1][BASE + 1] = 9;
        for (int day = 0; day < 400 && !world.gameEnded; day++) {
            world.updateWorld();
        }
        // A loss ends in state 3 with the lose text joined to the region's disaster message.
        assertTrue(world.gameEnded);
        assertEquals(3, game.canvas.state);
        assertEquals(LocalizedText.gameOverLoseText[0] + " " + LocalizedText.disasterMessages[0][NORTH],
                game.canvas.message);
    }

    @Test
    public void hurricaneOverTheBaseEndsTheGame() {
        launch();
        toMenu();
        pausedGame(SOUTH);
        // Puts the sprite on the last pixel column of the base cell, cells being 22 pixels wide,
        // with no drift so it stays there.
        game.canvas.spriteX = BASE * 22 + 21;
        game.canvas.spriteY = BASE * 22;
        game.canvas.driftX = game.canvas.driftY = 0;
        game.canvas.hurricaneInView = true;
        game.canvas.hurricaneActive = true;
        // Continuing hands these fields to the frame thread, which ends the game.
        moveMenuCursor(0);
        fire();
        waitFor("the game over", () -> game.world.gameEnded && game.canvas.state == 3);
        assertEquals(LocalizedText.gameOverLoseText[0] + " " + LocalizedText.hurricaneMessage[0],
                game.canvas.message);
    }

    @Test
    public void hundredBuildingsEndTheGame() {
        launch();
        toMenu();
        GameWorld world = pausedGame(NORTH);
        for (int i = 0; i < 100; i++) {
            // Fills a 10 by 10 block from (40, 40) with unfinished wells; i = 57 lands at (47,
            // 45).
            build(40 + i % 10, 40 + i / 10, WELL);
        }
        // At stage 5 this count ends the game as survival with region NORTH; at stage 11 it gives
        // victory and moves the region to SOUTH.
        world.stage = 5;
        world.updateWorld();
        assertTrue(world.gameEnded);
        assertEquals(LocalizedText.survivalEndText[0], game.canvas.message);
        assertEquals(NORTH, game.canvas.regionChoice);

        world.stage = 11;
        world.updateWorld();
        assertEquals(LocalizedText.victoryText[0], game.canvas.message);
        assertEquals(SOUTH, game.canvas.regionChoice);
    }

    @Test
    public void nameIsTypedByMultiTapAndRecordedWithTheScore() {
        launch();
        toMenu();
        endGameWithScore();
        // Multi-tap: two presses of 2 give B, and 3 starts a new letter, D.
        press('2');
        press('2');
        press('3');
        assertEquals("BD", game.canvas.playerName);
        // FIRE records the name and shows the table (state 8): ten filled rows, BD with score 10
        // in row 8.
        fire();
        assertEquals(8, game.canvas.state);
        String[] names = new String[12], scores = new String[12];
        game.highScores.loadScores(names, scores);
        assertEquals(10, filled(names));
        assertEquals("BD", names[8]);
        assertEquals("10", scores[8]);

        // FIRE leaves the table for the title cover, and the left soft key opens the menu.
        fire();
        waitFor("the title", () -> game.canvas.state == 2);
        press(LEFT_SOFT);
        assertEquals(4, game.canvas.state);

        endGameWithScore();
        press('2');
        // Key code -8 removes the typed letter, so FIRE is given an empty name.
        press(-8);
        assertEquals("", game.canvas.playerName);
        fire();
        game.highScores.loadScores(names, scores);
        assertEquals("an empty name is not recorded", 10, filled(names));
    }

    /** A new game with one building, lost at once; waits for the name entry. */
    private void endGameWithScore() {
        GameWorld world = pausedGame(NORTH);
        build(BASE + 1, BASE, WELL);
        // Removing the base's unit loses the game at once, in state 3.
        world.removeUnitAt(BASE, BASE);
        assertEquals(3, game.canvas.state);
        fire();
        waitFor("the name entry", () -> game.canvas.state == 9);
    }

    /**
     * Counts the leading non-empty names; loadScores leaves unused rows empty, so this is the
     * number of entries.
     */
    private static int filled(String[] names) {
        int n = 0;
        while (n < names.length && names[n].length() > 0) {
            n++;
        }
        return n;
    }

    @Test
    public void savedGameContinuesAfterRestart() throws Exception {
        Global first = launch();
        toMenu();
        pausedGame(EAST);
        buildAndFinish(BASE + 1, BASE + 1, WELL);
        // Exiting with a game in progress saves it as one record in globalw.
        exitFromMenu();
        RecordStore saves = RecordStore.openRecordStore("globalw", false);
        assertEquals(1, saves.getNumRecords());
        saves.closeRecordStore();

        // relaunch keeps the in-memory stores, so the new Global finds the save and offers
        // Continue as item 0.
        Global second = relaunch();
        assertNotSame(first, second);
        toMenu();
        assertEquals("Continue is offered", 0, second.canvas.firstItem);
        fire();
        // The load shows a message in state 3; region, day, unit, projectiles, counters and every
        // map row must then match the first phone.
        waitFor("the loaded game's message", () -> second.canvas.state == 3);
        assertEquals(EAST, second.canvas.regionChoice);
        assertEquals(first.canvas.dayCount, second.canvas.dayCount);
        assertEquals(1, second.world.unitCount);
        assertArrayEquals(first.world.units[0], second.world.units[0]);
        assertEquals(2, second.world.projectileCount);
        assertArrayEquals(first.world.counters, second.world.counters);
        for (int y = 0; y < 64; y++) {
            assertArrayEquals(first.mapGen.tiles[y], second.mapGen.tiles[y]);
            assertArrayEquals(first.mapGen.marks[y], second.mapGen.marks[y]);
        }
        assertArrayEquals(first.mapGen.ridge, second.mapGen.ridge);
    }

    @Test
    public void exitAfterGameEndSavesOptionsAndEnds() throws Exception {
        launch();
        toMenu();
        pausedGame(NORTH);
        game.world.removeUnitAt(BASE, BASE);
        fire();
        waitFor("the name entry", () -> game.canvas.state == 9);
        // The first FIRE submits an empty name, which is not recorded; the second leaves the
        // table.
        fire();
        fire();
        toMenu();
        exitFromMenu();
        // Exit stops the music, drops the land image, ends the MIDlet, deletes the save of the
        // ended game and writes one options record.
        assertNotEquals(Player.STARTED, game.canvas.player.getState());
        assertNull(game.canvas.landImage);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("globalw"));
        RecordStore options = RecordStore.openRecordStore("globalwopt", false);
        assertEquals(1, options.getNumRecords());
        options.closeRecordStore();
    }

    private void exitFromMenu() {
        // Item 4 of the main page exits; the wait ends once the host's current MIDlet is no longer
        // this Global.
        moveMenuCursor(4);
        fire();
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void hiddenGamePausesAndMusicStops() {
        launch();
        toMenu();
        newGame(NORTH);
        toMap();
        Display display = Display.getDisplay(game);
        // Another screen hides the canvas, which pauses into the menu and stops the music; showing
        // the canvas again restarts it.
        display.setCurrent(new Form("call"));
        waitFor("the menu", () -> game.canvas.state == 4);
        waitFor("the music to stop", () -> game.canvas.player.getState() != Player.STARTED);
        display.setCurrent(game.canvas);
        waitFor("the music again", () -> game.canvas.player.getState() == Player.STARTED);
    }

    /** The chances setRegion gives, less the other threats, which could reach a test's cell. */
    private static void setRegionChances(GameWorld world, int region) {
        world.glacierChance = region == NORTH ? 96 : 0;
        world.seaChance = region == EAST ? 96 : 0;
        world.desertChance = region == SOUTH ? 96 : 0;
    }

    /** The {x, y} of a cell that the region's threat takes in its next step, away from the base. */
    private int[] threatenedCell(int region) {
        MapGenerator map = game.mapGen;
        // Rows 1 to 61 keep j - 1 and j + 1 inside the map.
        for (int j = 1; j < 62; j++) {
            int x, y;
            boolean spreads;
            if (region == NORTH) {
                // North: the cell left of floor[j] on the row above, taken when floor[j] exceeds
                // floor[j + 1] and the edge cell is no ridge.
                x = map.floor[j] - 1;
                y = j - 1;
                spreads = map.floor[j] > map.floor[j + 1] && !ridge(map.tiles[j][map.floor[j]]);
            } else if (region == EAST) {
                // East: the cell below ridge[j] in column j - 1, taken when the ridge is lower in
                // column j + 1.
                x = j - 1;
                y = map.ridge[j] + 1;
                spreads = map.ridge[j] < map.ridge[j + 1];
            } else {
                // South: the cell right of surface[j], taken when row j's edge lies left of row j
                // - 1's and the cell up-left is no ridge and none of 9, 13 to 16 or 20.
                x = map.surface[j] + 1;
                y = j;
                int left = map.tiles[j - 1][x - 1];
                spreads = map.surface[j] < map.surface[j - 1] && x < 63 && !ridge(left)
                        && left != 9 && (left < 13 || left > 16) && left != 20;
            }
            // Needs a Manhattan distance over 2 from the base, x above 0, y below 63, and a cell
            // that is neither a site (45) nor the base (60).
            if (spreads && x > 0 && y < 63 && Math.abs(x - BASE) + Math.abs(y - BASE) > 2
                    && map.tiles[y][x] != 45 && map.tiles[y][x] != 60) {
                return new int[] {x, y};
            }
        }
        throw new AssertionError("no cell on the threat's edge");
    }

    /** Ridge codes, which the spreading steps leave in place. */
    private static boolean ridge(int tile) {
        return tile == 3 || tile == 4 || tile == 7 || tile == 8 || tile == 11 || tile == 12;
    }
}
