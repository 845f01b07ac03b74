/*
 * Checks rules beneath the jobs: score order and a malformed score record, translation fallbacks,
 * how removing a unit compacts units and projectiles, workers at the map edge and at the
 * projectile limit, and the desert at the last column. World changes are made while paused in the
 * menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, where a fault would not show in GameJobsTest. */
public class GameRulesTest extends PhoneHarness {

    @Test
    public void highScoresComeBestFirstAndUnreadableRecordsAreSkipped() throws Exception {
        launch();
        RecordStore store = RecordStore.openRecordStore("globalwhi", false);
        // A one-byte record sits among the scores; loading still yields ten rows, 650 between 700
        // and 600, rows 10 and 11 empty.
        store.addRecord(new byte[] {7}, 0, 1);
        game.highScores.addScore(650, "ANN");
        String[] names = new String[12], scores = new String[12];
        game.highScores.loadScores(names, scores);
        assertArrayEquals(new String[] {"900", "700", "650", "600", "500", "400", "300", "200", "100", "0", "", ""},
                scores);
        assertEquals("ANN", names[2]);
        assertEquals("", names[10]);
    }

    @Test
    public void translateFallsBackForMissingKeys() {
        LocalizedText text = new LocalizedText();
        // 菜单 gives itself under en and an empty string under ru; a key with no entry gives ###.
        text.setLocale("en");
        assertEquals("菜单", text.translate("菜单"));
        text.setLocale("ru");
        assertEquals("", text.translate("菜单"));
        assertEquals("###", text.translate("no such key"));
    }

    @Test
    public void removingAUnitMovesTheLastUnitAndItsPairIntoTheFreedSlots() {
        launch();
        toMenu();
        GameWorld world = pausedGame(0);
        // Three standing buildings give six projectiles, a pair per unit in unit order, so unit
        // 2's pair is in slots 4 and 5.
        for (int i = 0; i < 3; i++) {
            buildAndFinish(BASE + 1 + i, BASE + 1, WELL + i);
        }
        assertEquals(6, world.projectileCount);
        byte[] lastUnit = world.units[2].clone();
        short[] worker = world.projectiles[4].clone(), porter = world.projectiles[5].clone();
        // After the move the pair must point at unit 0, its new index.
        worker[GameWorld.PR_UNIT] = 0;
        porter[GameWorld.PR_UNIT] = 0;

        // The last unit and its pair fill slot 0 and slots 0 and 1; four projectiles remain and
        // the tile returns to 1.
        world.removeUnitAt(BASE + 1, BASE + 1);
        assertEquals(2, world.unitCount);
        assertArrayEquals(lastUnit, world.units[0]);
        assertArrayEquals(worker, world.projectiles[0]);
        assertArrayEquals(porter, world.projectiles[1]);
        assertEquals(4, world.projectileCount);
        assertEquals(4, world.counters[GameWorld.RESOURCE_CARRIERS]);
        assertEquals(1, game.mapGen.tiles[BASE + 1][BASE + 1]);
    }

    @Test
    public void pairsStayWithTheirBuildingsWhenOneIsRemovedDuringConstruction() {
        launch();
        toMenu();
        GameWorld world = pausedGame(0);
        build(BASE + 1, BASE + 1, WELL);
        buildAndFinish(BASE + 2, BASE + 1, WELL + 1);
        assertEquals("pairs in building order", WELL, world.projectiles[0][GameWorld.PR_TYPE]);
        assertEquals(0, world.projectiles[1][GameWorld.PR_UNIT]);
        build(BASE + 3, BASE + 1, WELL);
        byte[] second = world.units[1].clone(), site = world.units[2].clone();

        // The second building and the site keep their order, and only the second's pair remains,
        // pointing at unit 0.
        world.removeUnitAt(BASE + 1, BASE + 1);
        assertArrayEquals(second, world.units[0]);
        assertArrayEquals(site, world.units[1]);
        assertEquals(2, world.projectileCount);
        assertEquals(WELL + 1, world.projectiles[0][GameWorld.PR_TYPE]);
        assertEquals(0, world.projectiles[1][GameWorld.PR_UNIT]);

        world.removeUnitAt(BASE + 3, BASE + 1);
        assertEquals(1, world.unitCount);
        assertEquals(2, world.projectileCount);
        assertEquals(WELL + 1, world.projectiles[0][GameWorld.PR_TYPE]);
    }

    @Test
    public void workersMoveWithAUnitAtTheMapEdgeAndEveryProjectileSlotTaken() {
        launch();
        toMenu();
        GameWorld world = pausedGame(0);
        // A well in column 1; within 400 frames its worker must leave the searching state.
        buildAndFinish(1, BASE, WELL);
        for (int frame = 0; frame < 400; frame++) {
            world.updateProjectiles();
        }
        assertNotEquals(GameWorld.STATE_SEARCHING, world.projectiles[0][GameWorld.PR_STATE]);

        for (int i = 1; i < GameWorld.MAX_UNITS; i++) {
            build(40 + i % 10, 40 + i / 10, WELL);
        }
        // The next day fills every projectile slot.
        world.updateWorld();
        assertEquals(GameWorld.MAX_PROJECTILES, world.projectileCount);
        world.updateProjectiles();
        short[] newest = world.projectiles[GameWorld.MAX_PROJECTILES - 2];
        // The newest worker's x + y must differ from the base corner's 2 * 32 * 22 = 1408.
        assertNotEquals(2 * BASE * 22, newest[GameWorld.PR_X] + newest[GameWorld.PR_Y]);
    }

    @Test
    public void desertSpreadsOnWhenARowReachesTheLastColumn() {
        launch();
        toMenu();
        GameWorld world = pausedGame(1);
        // Row BASE + 10's edge starts on the last column; after a day at chance 256 it must stay
        // there.
        game.mapGen.surface[BASE + 10] = MapGenerator.WIDTH - 1;
        world.desertChance = 256;
        world.updateWorld();
        assertEquals(MapGenerator.WIDTH - 1, game.mapGen.surface[BASE + 10]);
    }
}
