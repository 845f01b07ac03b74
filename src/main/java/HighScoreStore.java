/*
 * Keeps a high-score table in a record store, each record a score int followed by a UTF name. The
 * constructor opens the store and, only when opening fails, creates it and seeds nine placeholder
 * entries. loadScores enumerates the records with this object as comparator, so they arrive
 * highest score first, and copies them into the caller's arrays as strings. As a RecordFilter it
 * matches records by the static playerName, though loadScores passes no filter.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public class HighScoreStore implements RecordFilter, RecordComparator {

    public static String playerName = null;
    private RecordStore store = null;

    public HighScoreStore() {
        try {
            // Without the create flag this throws when the store doesn't exist, which sends a
            // first run into the seeding branch.
            store = RecordStore.openRecordStore("globalwhi", false);
        } catch (Exception ex) {
            try {
                store = RecordStore.openRecordStore("globalwhi", true);
                // Seeding happens only when the store is created, so an existing table is never
                // padded again.
                addScore(900, "-----");
                addScore(700, "-----");
                addScore(600, "-----");
                addScore(500, "-----");
                addScore(400, "-----");
                addScore(300, "-----");
                addScore(200, "-----");
                addScore(100, "-----");
                addScore(0, "-----");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the score, then the name, the order that compare, matches and fillScores read back.
     * Store errors are dropped, so a failed add saves nothing.
     */
    public void addScore(int score, String player) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buffer);
        try {
            data.writeInt(score);
            data.writeUTF(player);
        } catch (Exception e) {
        }
        byte[] record = buffer.toByteArray();
        try {
            store.addRecord(record, 0, record.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Sorts higher scores first. For 700 against 500, score2 < score1 returns -1, which
     * RecordComparator defines as PRECEDES. A score that can't be read stays 0.
     */
    public int compare(byte[] rec1, byte[] rec2) {
        ByteArrayInputStream buffer1 = new ByteArrayInputStream(rec1);
        DataInputStream data1 = new DataInputStream(buffer1);
        ByteArrayInputStream buffer2 = new ByteArrayInputStream(rec2);
        DataInputStream data2 = new DataInputStream(buffer2);
        int score1 = 0;
        int score2 = 0;
        try {
            score1 = data1.readInt();
            score2 = data2.readInt();
        } catch (Exception ex) {
        }
        if (score2 < score1) {
            return -1;
        }
        if (score2 > score1) {
            return 1;
        } else {
            return 0;
        }
    }

    public boolean matches(byte[] rec) throws IllegalArgumentException {
        if (playerName == null) {
            return false;
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream(rec);
        DataInputStream data = new DataInputStream(buffer);
        String name = null;
        try {
            data.readInt();
            name = data.readUTF();
        } catch (Exception ex) {
        }
        return playerName.equals(name);

    }

    public void loadScores(String[] names, String[] scores) {
        try {
            // Passes no filter, this object as comparator and keepUpdated true. The enumeration is
            // destroyed once the arrays are filled.
            RecordEnumeration records = store.enumerateRecords(null, this, true);
            fillScores(records, names, scores);
            records.destroy();
        } catch (Exception e) {
        }
    }

    private void fillScores(RecordEnumeration records, String[] names, String[] scores) {
        // Every slot is first reset to an empty string, so slots beyond the stored records come
        // back empty. scores must be at least as long as names.
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                names[i] = new String();
            } else {
                names[i] = "";
            }
            if (scores[i] == null) {
                scores[i] = new String();
            } else {
                scores[i] = "";
            }

        }
        try {
            int num = 0;
            // Stops at whichever runs out first. With the nine seeds and a five-slot array, only
            // the top five scores are copied.
            while (records.hasNextElement() && num < names.length) {
                int id = records.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(id));
                DataInputStream data = new DataInputStream(bais);
                try {
                    int score = data.readInt();
                    names[num] = data.readUTF();
                    scores[num] = String.valueOf(score);
                    // num grows only after a full read, so an unreadable record is skipped without
                    // leaving a gap.
                    num++;
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
        }
    }
}
