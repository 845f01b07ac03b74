import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, where a fault would not show in GameJobsTest. */
public class GameRulesTest extends PhoneHarness {

    @Test
    public void highScoresComeBestFirstAndUnreadableRecordsAreSkipped() throws Exception {
        launch();
        RecordStore store = RecordStore.openRecordStore("globalwhi", false);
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
        for (int i = 0; i < 3; i++) {
            buildAndFinish(BASE + 1 + i, BASE + 1, WELL + i);
        }
        assertEquals(6, world.projectileCount);
        byte[] lastUnit = world.units[2].clone();
        short[] worker = world.projectiles[4].clone(), porter = world.projectiles[5].clone();
        worker[GameWorld.PR_UNIT] = 0;
        porter[GameWorld.PR_UNIT] = 0;

        world.removeUnitAt(BASE + 1, BASE + 1);
        assertEquals(2, world.unitCount);
        assertArrayEquals(lastUnit, world.units[0]);
        assertArrayEquals(worker, world.projectiles[0]);
        assertArrayEquals(porter, world.projectiles[1]);
        assertEquals(4, world.projectileCount);
        assertEquals(4, world.counters[GameWorld.RESOURCE_CARRIERS]);
        assertEquals(1, game.mapGen.tiles[BASE + 1][BASE + 1]);
    }
}
