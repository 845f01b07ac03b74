/**
 * Builds and later reshapes a 64 by 64 map of byte tile codes held in tiles, indexed [y][x] as the
 * base and cursor coordinates show, with a parallel tileData byte per cell. generate fills random
 * base terrain, then runs generateRidge, generateFloor and generateValley; each walks a staircase
 * boundary and records it per index in ridge, floor or surface. spreadSea, spreadGlacier and
 * spreadDesert each move one of those boundaries a cell at a time, repainting tiles and calling
 * removeUnitAt on codes above 40. Every random draw and building call goes through game.canvas and
 * game.world, so these methods need a fully built Global. generateFloor and generateValley leave
 * cells holding the codes generateRidge writes (3, 4, 7, 8, 11, 12) untouched, so the ridge
 * outranks both.
 */
public class MapGenerator {

    public static final byte FLAG_C = 4;
    public static final byte FLAG_B = 2;
    public static final byte FLAG_A = 1;
    public static final int WIDTH = 64;
    public static final int HEIGHT = 64;
    /**
     * surface is indexed by row and holds the column of generateValley's boundary in that row, 0
     * for rows the walk never reached. spreadDesert moves it right.
     */
    public byte[] surface,  spare;
    /**
     * generate sets every cell to 1.
     */
    public byte[][] marks;
    public Global game;
    /**
     * floor is indexed by row and holds the column of generateFloor's boundary, 63 for rows the
     * walk never reached. spreadGlacier moves it toward column 0.
     */
    public byte[] floor;
    public byte[][] tiles = new byte[WIDTH][HEIGHT];
    /**
     * Holds one extra byte per cell. For some code 42 cells generate packs a two-bit value into
     * bits 6–7 and an amount into bits 0–5, and it stores plain 3 for others.
     */
    public byte[][] tileData;
    /**
     * ridge is indexed by column and holds the row of generateRidge's boundary, 0 for columns the
     * walk never reached. spreadSea increases it.
     */
    public byte[] ridge;

    public MapGenerator(Global aGame) {
        marks = new byte[WIDTH][HEIGHT];
        tileData = new byte[WIDTH][HEIGHT];
        spare = new byte[WIDTH];
        surface = new byte[WIDTH];
        floor = new byte[WIDTH];
        ridge = new byte[WIDTH];
        game = aGame;
    }

    /**
     * Leaves game null, so game must be assigned before any generation method, since they read
     * game.canvas.
     */
    public MapGenerator() {
        marks = new byte[WIDTH][HEIGHT];
        tileData = new byte[WIDTH][HEIGHT];
        spare = new byte[WIDTH];
        surface = new byte[WIDTH];
        floor = new byte[WIDTH];
        ridge = new byte[WIDTH];
    }

    /**
     * Walks leftward from the last column. Each column gets codes 3 or 4 at even odds from row 0
     * to the boundary row. A straight step marks the boundary 12 and moves one column left. A
     * climb marks 7, then marks 8 one row toward 0 per step until an 11 moves it left, so the
     * boundary rises in stairs. ridge[i] ends as the row nearest 0 marked in column i.
     */
    public void generateRidge() {
        int i = WIDTH - 1;
        // 32 + (0..15) - 8 gives a start row from 24 to 39; generateValley and generateFloor use
        // the same formula.
        int j = 32 + (game.canvas.random.nextInt() & 15) - 8;
        int k;
        boolean branch;
        for (k = 0; k < WIDTH; k++) {
            ridge[k] = 0;
        }
        try {
            for (; i >= 0 && j >= 0;) {
                ridge[i] = (byte) j;
                for (k = j; k >= 0; k--) {
                    if ((game.canvas.random.nextInt() & 255) < 128) {
                        tiles[k][i] = 3;
                    } else {
                        tiles[k][i] = 4;
                    }
                    tileData[k][i] = 0;
                }
                branch = (game.canvas.random.nextInt() & 1) == 1;

                if (i == WIDTH - 1 || j == 0) {
                    branch = false;
                }
                if (branch) {
                    tiles[j][i] = 7;
                    tileData[j][i] = 0;
                    ridge[i] = (byte) j;
                    j--;
                    while (true) {
                        if (j < 0) {
                            break;
                        }
                        branch = (game.canvas.random.nextInt() & 1) == 1;
                        // At row 0 the climb can't turn, so it marks 8 there and j becomes -1,
                        // which ends both loops. Columns left of that point keep ridge 0 and their
                        // earlier tiles.
                        if (j == 0) {
                            branch = false;
                        }
                        if (branch) {
                            tiles[j][i] = 11;
                            tileData[j][i] = 0;
                            ridge[i] = (byte) j;
                            i--;
                            break;
                        } else {
                            tiles[j][i] = 8;
                            tileData[j][i] = 0;
                            ridge[i] = (byte) j;
                        }
                        j--;
                        if (i < 0) {
                            break;
                        }
                    }
                } else {
                    tiles[j][i] = 12;
                    tileData[j][i] = 0;
                    ridge[i] = (byte) j;
                    i--;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Walks rightward from column 0 from a start row of 24 to 39. It fills each new column from
     * the boundary row to row 0 with 6 (a 32-in-256 chance) or 2, and marks each boundary cell 10.
     * A coin flip picks between one column right and one row toward 0, and at row 0 the only move
     * is off the top, which ends the walk. surface[j] is the largest column reached in row j.
     */
    public void generateValley() {
        int i = 0;
        int j = 32 + (game.canvas.random.nextInt() & 15) - 8;
        int k;
        for (k = 0; k < WIDTH; k++) {
            surface[k] = 0;
        }
        try {
            for (; i < WIDTH && j >= 0;) {
                try {
                    surface[j] = (byte) i;
                } catch (Exception e) {
                }
                for (k = j; k >= 0; k--) {
                    byte tile = tiles[k][i];
                    // ridge tiles (3, 4, 7, 8, 11, 12) are never overwritten
                    if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {
                        if ((game.canvas.random.nextInt() & 255) < 32) {
                            tiles[k][i] = 6;
                        } else {
                            tiles[k][i] = 2;
                        }
                        tileData[k][i] = 0;
                    }
                }
                do {
                    try {
                        surface[j] = (byte) i;
                    } catch (Exception e) {
                    }
                    boolean branch = (game.canvas.random.nextInt() & 1) == 1;
                    // The first step is forced right, so column 0's only boundary mark is one 10
                    // at the start row.
                    if (i == 0) {
                        branch = true;
                    }
                    if (j == 0) {
                        branch = false;
                    }
                    if (branch) {
                        byte tile = tiles[j][i];
                        if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {

                            tiles[j][i] = 10;
                            tileData[j][i] = 0;
                        }
                        i++;
                        break;
                    }
                    byte tile = tiles[j][i];
                    if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {
                        tiles[j][i] = 10;
                        tileData[j][i] = 0;
                    }
                    j--;
                    if (j < 0) {
                        break;
                    }
                } while (i < WIDTH && j >= 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills every cell except the base, then carves ridge, floor and valley in that order. Only
     * ridge codes are protected, so the valley, written after the floor, overwrites floor tiles
     * where the two overlap. The priority is therefore ridge, then valley, then floor, then base
     * terrain.
     */
    public void generate() {
        int i, j;
        for (i = 0; i < WIDTH; i++) {
            for (j = 0; j < HEIGHT; j++) {
                tileData[i][j] = 0;
                marks[i][j] = 1;
                // The base cell keeps its previous tile through this loop, though its tileData and
                // marks are still reset. It is set to 60 at the end.
                if (j == game.canvas.baseX && i == game.canvas.baseY) {
                    continue;
                }
                // The right side reduces to 2 * (i - j) against a draw of 0 to 63. Code 42 never
                // appears where j >= i and always appears where i - j >= 32; at i = 40, j = 20 the
                // chance is 40 in 64.
                if ((game.canvas.random.nextInt() & 63) < 128 - ((j + (WIDTH - i)) << 1)) {
                    tiles[i][j] = 42;
                    // A draw below 96 takes its low two bits; values 1 to 3 go into bits 6–7 with
                    // an amount, and 0 leaves tileData 0. Draws from 96 up give 3.
                    int ii = game.canvas.random.nextInt() & 255;
                    if (ii < 96) {
                        ii = ii & 3;
                        if (ii != 0) {
                            // (r * 5 >> 8) maps 0–255 onto 0–4, so amount is 5, 10, 15, 20 or 25
                            // and fits the low six bits. For example, r = 200 gives 1000 >> 8 = 3
                            // and amount 20; with a value of 2 the result is 128 | 20 = 148,
                            // stored as the signed byte -108.
                            int amount = (((game.canvas.random.nextInt() & 255) * 5 >> 8) + 1) * 5;
                            tileData[i][j] = (byte) (ii << 6 | amount);
                        }
                    } else {
                        tileData[i][j] = 3;
                    }
                } else {
                    tiles[i][j] = 1;
                    // Of 256 draws, 24 give 41, 4 give 5 with an amount of 5 to 25, 12 give 43,
                    // and the other 216 stay 1.
                    int ii = game.canvas.random.nextInt() & 255;
                    if (ii < 24) {
                        tiles[i][j] = 41;
                        tileData[i][j] = 3;
                    } else {
                        if (ii < 28) {
                            tiles[i][j] = 5;
                            tileData[i][j] = (byte) ((((game.canvas.random.nextInt() & 255) * 5 >> 8) + 1) * 5);
                        } else {
                            if (ii < 40) {
                                tiles[i][j] = 43;
                                tileData[i][j] = 3;
                            }
                        }
                    }
                }
            }
        }
        generateRidge();
        generateFloor();
        generateValley();
        game.canvas.cursorX = game.canvas.baseX;
        game.canvas.cursorY = game.canvas.baseY;
        game.canvas.buildingIndex = 0;
        game.world.placeBuilding(game.canvas.cursorX, game.canvas.cursorY);
        // This runs after placeBuilding, so the base cell ends as 60 whatever the terrain passes
        // put there. The array order is [y][x], while placeBuilding takes (x, y).
        tiles[game.canvas.cursorY][game.canvas.cursorX] = 60;
    }

    /**
     * Walks from the last row toward row 0, starting at a column of 24 to 39. In each column it
     * fills the rows from the boundary down to row 63 with 20 (one in four) or 9, skipping ridge
     * codes. Each step moves either one column right or one row toward 0. floor[j] is the largest
     * column reached in row j, and the walk ends past column 63 or row 0.
     */
    public void generateFloor() {
        int i = 32 + (game.canvas.random.nextInt() & 15) - 8;
        int j = WIDTH - 1;
        int k;
        boolean branch;
        for (k = 0; k < WIDTH; k++) {
            floor[k] = WIDTH - 1;
        }
        try {
            for (; i < WIDTH && j >= 0;) {
                floor[j] = (byte) i;
                for (k = j; k < HEIGHT; k++) {
                    byte tile = tiles[k][i];
                    if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {

                        if ((game.canvas.random.nextInt() & 255) < 64) {
                            tiles[k][i] = 20;
                        } else {
                            tiles[k][i] = 9;
                        }
                        tileData[k][i] = 0;

                    }
                }
                // In each column the first step marks 16 for a right move or 13 for a climb, and
                // later steps mark 14 or 15. In row 63 this block is skipped, and the inner loop
                // forces a first climb marked 15.
                if (j < WIDTH - 1) {
                    branch = (game.canvas.random.nextInt() & 1) == 1;
                    if (!branch) {
                        byte tile = tiles[j][i];
                        floor[j] = (byte) i;
                        if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {

                            tiles[j][i] = 16;
                            tileData[j][i] = 0;
                        }
                        i++;
                        continue;
                    }
                    byte tile = tiles[j][i];
                    floor[j] = (byte) i;
                    if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {

                        tiles[j][i] = 13;
                        tileData[j][i] = 0;
                    }
                    j--;
                    if (j < 0) {
                        return;
                    }
                }

                do {
                    branch = (game.canvas.random.nextInt() & 1) == 1;
                    if (j == WIDTH - 1) {
                        branch = false;
                    }
                    if (branch) {
                        byte tile = tiles[j][i];
                        floor[j] = (byte) i;
                        if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {

                            tiles[j][i] = 14;
                            tileData[j][i] = 0;
                        }
                        i++;
                        break;
                    } else {
                        byte tile = tiles[j][i];
                        floor[j] = (byte) i;
                        if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {

                            tiles[j][i] = 15;
                            tileData[j][i] = 0;
                        }
                    }
                } while (--j >= 0);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Gives each row a one-in-four chance to move its floor boundary one column toward 0. This
     * happens only when the row's boundary column exceeds the next row's and the cell up-left of
     * it is neither 48 nor 45. For example, floor[10] = 30 and floor[11] = 28 qualify, and a step
     * leaves floor[10] = 29. The vacated boundary cell becomes 20 or 9, the cell up-left becomes
     * 14, and neighbouring 14, 15 and 16 codes are rewritten around it.
     */
    public void spreadGlacier() {
        byte t1;
        for (int j = 0; j < WIDTH - 1; j++) {
            try {
                // For j = 0 the index j - 1 is -1, and for a boundary at column 0 floor[j] - 1 is
                // -1. In both cases the outer catch passes over the row unchanged.
                t1 = tiles[j - 1][floor[j] - 1];
                if (floor[j] > floor[j + 1] && t1 != 48 && t1 != 45) {
                    if ((game.canvas.random.nextInt() & 255) < 64) {
                        try {
                            byte tile = tiles[j][floor[j]];
                            if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {


                                if ((game.canvas.random.nextInt() & 255) < 32) {
                                    tiles[j][floor[j]] = 20;
                                } else {
                                    tiles[j][floor[j]] = 9;
                                }

                                switch (tiles[j][floor[j] - 1]) {
                                    case 14:
                                        tiles[j][floor[j] - 1] = 15;
                                        break;
                                    case 16:
                                        tiles[j][floor[j] - 1] = 13;
                                        break;
                                }
                                switch (tiles[j - 1][floor[j]]) {
                                    case 14:
                                        tiles[j - 1][floor[j]] = 16;
                                        break;
                                    case 15:
                                        tiles[j - 1][floor[j]] = 13;
                                        break;
                                }
                                t1 = tiles[j - 1][floor[j] - 1];

                                // Codes above 40, such as 41–43 from generate, go to removeUnitAt
                                // before being overwritten, with hurricaneHit turned off first.
                                // removeUnitAt takes the column first.
                                if (t1 > 40) {
                                    game.world.hurricaneHit = false;
                                    game.world.removeUnitAt(floor[j] - 1, j - 1);
                                }
                                if (t1 != 3 && t1 != 4 && t1 != 7 && t1 != 8 && t1 != 11 && t1 != 12) {
                                    tiles[j - 1][floor[j] - 1] = 14;
                                    tileData[j - 1][floor[j] - 1] = 0;
                                }
                            }
                            // The boundary moves even when the cell held a ridge code and nothing
                            // was repainted.
                            if (floor[j] > 0) {
                                floor[j]--;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Row 63 has no next row to compare, so it tests only for 48. It sets the left neighbour
        // to 15 outright and has no removeUnitAt step.
        try {
            int j = WIDTH - 1;
            t1 = tiles[j - 1][floor[j] - 1];
            if (t1 != 48) {
                if ((game.canvas.random.nextInt() & 255) < 64) {
                    try {
                        byte tile = tiles[j][floor[j]];
                        if (tile != 3 && tile != 4 && tile != 7 && tile != 8 && tile != 11 && tile != 12) {
                            if ((game.canvas.random.nextInt() & 255) < 32) {
                                tiles[j][floor[j]] = 20;
                            } else {
                                tiles[j][floor[j]] = 9;
                            }

                            tiles[j][floor[j] - 1] = 15;
                            switch (tiles[j - 1][floor[j]]) {
                                case 14:
                                    tiles[j - 1][floor[j]] = 16;
                                    break;
                                case 15:
                                    tiles[j - 1][floor[j]] = 13;
                                    break;
                            }
                            t1 = tiles[j - 1][floor[j] - 1];
                            if (t1 != 3 && t1 != 4 && t1 != 7 && t1 != 8 && t1 != 11 && t1 != 12) {
                                tiles[j - 1][floor[j] - 1] = 14;
                                tileData[j - 1][floor[j] - 1] = 0;
                            }
                        }
                        if (floor[j] > 0) {
                            floor[j]--;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gives each column a one-in-four chance to push its ridge boundary one row further from 0,
     * with ridge[j] rising by one to at most 63; the old boundary cell becomes 3 or 4. It doesn't
     * test for ridge codes before writing. Beneath the boundary, 7 becomes 12 and 8 becomes 11,
     * and the left column gets 11 or 8 beside the boundary and 7 beneath it. Columns 0 and 63 are
     * handled outside the loop.
     */
    public void spreadSea() {
        byte t1 = 0;
        int j;
        try {
            j = 0;
            // t1 is still 0 here, so for column 0 only the comparison with column 1 and the draw
            // decide. For example, ridge[0] = 20 and ridge[1] = 22 qualify, and a step leaves
            // ridge[0] = 21.
            if (ridge[j] < ridge[j + 1] && t1 != 47 && t1 != 45) {
                if ((game.canvas.random.nextInt() & 255) < 64) {
                    try {

                        if ((game.canvas.random.nextInt() & 255) < 128) {
                            tiles[ridge[j]][j] = 3;
                        } else {
                            tiles[ridge[j]][j] = 4;
                        }

                        // Column 0 has no left neighbour, so only its own cell beneath is
                        // rewritten, to 12.
                        tiles[ridge[j] + 1][j] = 12;



                        switch (tiles[ridge[j] + 1][j]) {
                            case 7:
                                tiles[ridge[j] + 1][j] = 12;
                                break;
                            case 8:
                                tiles[ridge[j] + 1][j] = 11;
                                break;
                        }
                        if (ridge[j] < WIDTH - 1) {
                            ridge[j]++;
                        }

                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
        for (j = 1; j < WIDTH - 1; j++) {
            try {
                // The test cell is one row beneath the boundary in the column to the left, and a
                // 47 there blocks the step. A boundary at row 63 makes this index 64, which throws
                // and skips the column.
                t1 = tiles[ridge[j] + 1][j - 1];
                if (ridge[j] < ridge[j + 1] && t1 != 47) {
                    if ((game.canvas.random.nextInt() & 255) < 64) {
                        try {

                            if ((game.canvas.random.nextInt() & 255) < 128) {
                                tiles[ridge[j]][j] = 3;
                            } else {
                                tiles[ridge[j]][j] = 4;
                            }

                            switch (tiles[ridge[j] + 1][j]) {
                                case 7:
                                    tiles[ridge[j] + 1][j] = 12;
                                    break;
                                case 8:
                                    tiles[ridge[j] + 1][j] = 11;
                                    break;
                            }

                            switch (tiles[ridge[j]][j - 1]) {
                                case 12:
                                    tiles[ridge[j]][j - 1] = 11;
                                    break;
                                default:
                                    tiles[ridge[j]][j - 1] = 8;
                                    break;
                            }

                            t1 = tiles[ridge[j] + 1][j - 1];


                            if (t1 > 40) {
                                game.world.hurricaneHit = false;
                                game.world.removeUnitAt(j - 1, ridge[j] + 1);
                            }
                            tiles[ridge[j] + 1][j - 1] = 7;


                            tileData[ridge[j]][j] = 0;
                            if (ridge[j] < WIDTH - 1) {
                                ridge[j]++;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        try {
            // Column 63 has no column to its right to compare, so only a 47 beneath-left blocks
            // it. It sets its own cell beneath to 12 outright, turns 7 into 8 and 12 into 11
            // beside it on the left, and writes 7 beneath-left with no removeUnitAt step.
            j = WIDTH - 1;
            t1 = tiles[ridge[j] + 1][j - 1];
            if (t1 != 47) {
                if ((game.canvas.random.nextInt() & 255) < 64) {
                    try {

                        if ((game.canvas.random.nextInt() & 255) < 128) {
                            tiles[ridge[j]][j] = 3;
                        } else {
                            tiles[ridge[j]][j] = 4;
                        }

                        tiles[ridge[j] + 1][j] = 12;



                        switch (tiles[ridge[j]][j - 1]) {
                            case 7:
                                tiles[ridge[j]][j - 1] = 8;
                                break;
                            case 12:
                                tiles[ridge[j]][j - 1] = 11;
                                break;
                        }

                        t1 = tiles[ridge[j] + 1][j - 1];
                        tiles[ridge[j] + 1][j - 1] = 7;

                        tileData[ridge[j]][j] = 0;
                        if (ridge[j] < WIDTH - 1) {
                            ridge[j]++;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scans rows from 63 to 0 and gives each a one-in-four chance to move its valley boundary one
     * column right. This happens when the boundary column is below the row above's and the cell
     * just right of it is neither 51 nor 45. For example, surface[10] = 20 and surface[9] = 25
     * qualify, and a step leaves 21. The cell up-left of the new boundary becomes 6 or 2, and the
     * new boundary cell becomes 10.
     */
    public void spreadDesert() {
        byte t1;
        int i = WIDTH - 1;
        for (i = WIDTH - 1; i >= 0; i--) {
            int k;
            // Row 0 has no row above, so k = surface[0] + 1 makes its comparison always pass.
            if (i > 0) {
                k = surface[i - 1];
            } else {
                k = surface[i] + 1;
            }
            // A row whose boundary stands in the last column has no cell right of it.
            if (surface[i] >= WIDTH - 1) {
                continue;
            }
            t1 = tiles[i][surface[i] + 1];
            if (surface[i] < k && t1 != 51 && t1 != 45) {
                if ((game.canvas.random.nextInt() & 255) < 64) {
                    try {
                        // The boundary moves before any repaint and stays moved even when nothing
                        // is painted; it stops at 62.
                        if (surface[i] < WIDTH - 2) {
                            surface[i]++;
                        }
                        // For row 0, i - 1 is -1, so the catch ends the step after the boundary
                        // has already moved, and nothing is painted.
                        t1 = tiles[i - 1][surface[i] - 1];
                        // Besides ridge codes, this spares floor codes 9, 13–16 and 20, so
                        // the desert never replaces floor tiles.
                        if (t1 != 3 && t1 != 4 && t1 != 7 && t1 != 8 && t1 != 11 && t1 != 12 && t1 != 9 && (t1 < 13 || t1 > 16) && t1 != 20) {
                            if ((game.canvas.random.nextInt() & 255) < 32) {
                                tiles[i - 1][surface[i] - 1] = 6;
                            } else {
                                tiles[i - 1][surface[i] - 1] = 2;
                            }
                            tileData[i - 1][surface[i] - 1] = 0;
                            // The new boundary cell is cleared of units and turned into 10 only
                            // inside the branch above, so it stays unchanged when the up-left cell
                            // was protected.
                            t1 = tiles[i][surface[i]];
                            if (t1 > 40) {
                                game.world.hurricaneHit = false;
                                game.world.removeUnitAt(surface[i], i);

                            }
                            if (t1 != 3 && t1 != 4 && t1 != 7 && t1 != 8 && t1 != 11 && t1 != 12 && t1 != 9 && (t1 < 13 || t1 > 16) && t1 != 20) {
                                tiles[i][surface[i]] = 10;
                                tileData[i][surface[i]] = 0;
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
