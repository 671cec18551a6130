/*
 * Holds a square QR grid and the steps that finish it: drawing finder patterns and format bits as
 * function modules, XOR-masking the data modules, and scoring the grid so a caller can keep the
 * mask with the lowest penalty. Function modules must be drawn before any mask is applied, since
 * applyMask skips only modules flagged in isFunction. Because applying a mask twice restores the
 * grid, one mask can be tried, scored and undone before the next is tried.
 */
package com.tordetix.app;

/**
 * The module grid of a QR code being built by VietQrHelper.encodeQrMatrix (ISO/IEC 18004), both
 * arrays indexed [y][x]. Function modules (finders, timing, alignment, format and version areas)
 * are marked in isFunction, so data placement and masking leave them alone. The format
 * information is always written for error correction level M.
 */
final class QrMatrix {
    final int size;
    final boolean[][] modules;
    final boolean[][] isFunction;

    QrMatrix(int size) {
        this.size = size;
        this.modules = new boolean[size][size];
        this.isFunction = new boolean[size][size];
    }

    /**
     * Sets the colour and flags the module as a function module, so applyMask leaves it unchanged
     * afterwards.
     */
    void setFunctionModule(int x, int y, boolean dark) {
        modules[y][x] = dark;
        isFunction[y][x] = true;
    }

    /** A finder pattern centred on (cx, cy) with its light separator, clipped to the grid. */
    void drawFinderPattern(int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int x = cx + dx;
                int y = cy + dy;
                // Clipping lets the separator ring of a finder in a corner, such as one centred at
                // (3, 3), fall off the grid instead of indexing outside the arrays.
                if (x < 0 || y < 0 || x >= size || y >= size) {
                    continue;
                }
                // The Chebyshev distance from the centre picks the ring: 0 and 1 form the dark 3x3
                // core, 2 is light, 3 is the dark 7x7 border and 4 is the light separator. For
                // example, (dx, dy) = (-3, 1) is ring 3 and is dark.
                int ring = Math.max(Math.abs(dx), Math.abs(dy));
                setFunctionModule(x, y, ring != 2 && ring != 4);
            }
        }
    }

    /**
     * Both copies of the 15-bit format information (level M, the given mask) and the dark module.
     */
    void drawFormatBits(int mask) {
        // Level M is 00, so the five data bits are the mask alone; BCH(15,5) remainder by 0x537.
        int data = mask & 7;
        int rem = data;
        for (int i = 0; i < 10; i++) {
            // When bit 9 is set before the shift, it becomes bit 10, and XOR with 0x537, whose bit
            // 10 is set, clears it again. This keeps rem within 10 bits, so after ten rounds it is
            // the remainder of data times x^10.
            rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        }
        // The mask sits in bits 14..10 and the remainder in bits 9..0. The whole word is then
        // XORed with the standard's fixed format mask pattern.
        int bits = ((data << 10) | (rem & 0x3FF)) ^ 0x5412;

        // Around the top-left finder: down column 8 (skipping the timing row), then left along row 8.
        for (int i = 0; i <= 5; i++) {
            setFunctionModule(8, i, bit(bits, i));
        }
        // Bits 6 and 7 continue down column 8 at rows 7 and 8, and bit 8 turns the corner to (7,
        // 8).
        setFunctionModule(8, 7, bit(bits, 6));
        setFunctionModule(8, 8, bit(bits, 7));
        setFunctionModule(7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) {
            // For i = 9..14, x = 14 - i runs from 5 down to 0, so bit 9 lands at column 5 and bit
            // 14 at column 0; column 6, the timing column, is never touched.
            setFunctionModule(14 - i, 8, bit(bits, i));
        }
        // Under the top-right finder and beside the bottom-left one.
        for (int i = 0; i < 8; i++) {
            // Bit i goes to column size-1-i, so bit 0 is in the last column and bit 7 is at column
            // size-8.
            setFunctionModule(size - 1 - i, 8, bit(bits, i));
        }
        for (int i = 8; i < 15; i++) {
            // y = size-15+i puts bit 8 at row size-7 and bit 14 on the bottom row, size-1.
            setFunctionModule(8, size - 15 + i, bit(bits, i));
        }
        // The dark module sits one row above bit 8 of this copy and is dark whatever the mask.
        setFunctionModule(8, size - 8, true);
    }

    private static boolean bit(int value, int index) {
        return ((value >>> index) & 1) != 0;
    }

    /** XORs one of the eight mask patterns onto the data modules; applying it again undoes it. */
    void applyMask(int mask) {
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Only data modules flip. With mask 0, for example, (0,0) and (1,1) flip while
                // (1,0) stays as it was.
                if (!isFunction[y][x] && masked(mask, x, y)) {
                    modules[y][x] = !modules[y][x];
                }
            }
        }
    }

    /**
     * x is the column and y the row. Masks outside 0..7 throw here, while drawFormatBits instead
     * keeps only the low three bits of its argument.
     */
    private static boolean masked(int mask, int x, int y) {
        switch (mask) {
            case 0: return (x + y) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (x + y) % 3 == 0;
            case 4: return (y / 2 + x / 3) % 2 == 0;
            case 5: return (x * y) % 2 + (x * y) % 3 == 0;
            case 6: return ((x * y) % 2 + (x * y) % 3) % 2 == 0;
            case 7: return ((x + y) % 2 + (x * y) % 3) % 2 == 0;
            default: throw new IllegalArgumentException("mask " + mask);
        }
    }

    /**
     * The standard mask penalty (lower is better): runs of five or more, 2x2 blocks, finder-like
     * 1:1:3:1:1 patterns beside four light modules, and the balance of dark modules.
     */
    int getPenaltyScore() {
        int score = 0;
        for (int i = 0; i < size; i++) {
            // The run rule is scored once for every row and once for every column.
            score += runPenalty(i, true) + runPenalty(i, false);
        }
        for (int y = 0; y + 1 < size; y++) {
            for (int x = 0; x + 1 < size; x++) {
                boolean c = modules[y][x];
                // Each 2x2 block of one colour adds 3, and overlapping blocks all count, so a
                // solid 3x3 area adds 4 x 3 = 12.
                if (c == modules[y][x + 1] && c == modules[y + 1][x] && c == modules[y + 1][x + 1]) {
                    score += 3;
                }
            }
        }
        for (int i = 0; i < size; i++) {
            // j + 7 <= size keeps the seven-module window inside the line; a match adds 40 in each
            // direction it is found.
            for (int j = 0; j + 7 <= size; j++) {
                if (finderLike(i, j, true)) {
                    score += 40;
                }
                if (finderLike(i, j, false)) {
                    score += 40;
                }
            }
        }
        int dark = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (modules[y][x]) {
                    dark++;
                }
            }
        }
        int total = size * size;
        // This scores the distance of the dark share from 50% in whole 5% steps, at 10 points
        // each, with integer division truncating. For example, a 21x21 grid has 441 modules; with
        // 250 dark, |5000 - 4410| = 590, 590 / 441 = 1, so the rule adds 10 points.
        score += Math.abs(dark * 20 - total * 10) / total * 10;
        return score;
    }

    /**
     * With row true, this reads along row line (modules[line][pos]); otherwise it reads down
     * column line.
     */
    private boolean at(int line, int pos, boolean row) {
        return row ? modules[line][pos] : modules[pos][line];
    }

    private int runPenalty(int line, boolean row) {
        int score = 0;
        int run = 1;
        // pos runs one past the end, so pos == size closes the last run and scores it in the same
        // branch as the others.
        for (int pos = 1; pos <= size; pos++) {
            if (pos < size && at(line, pos, row) == at(line, pos - 1, row)) {
                run++;
                continue;
            }
            if (run >= 5) {
                // A run of 5 scores 3 and each extra module adds 1, so a run of 7 scores 5.
                score += 3 + (run - 5);
            }
            run = 1;
        }
        return score;
    }

    /**
     * The 1:1:3:1:1 finder shape, with true meaning dark.
     */
    private static final boolean[] FINDER = { true, false, true, true, true, false, true };

    /** Dark-light-dark x3-light-dark at pos, with four light modules (or the edge) before or after. */
    private boolean finderLike(int line, int pos, boolean row) {
        for (int k = 0; k < 7; k++) {
            if (at(line, pos + k, row) != FINDER[k]) {
                return false;
            }
        }
        // The four-module spans may lie partly or wholly off the grid. lightSpan clips them, so a
        // pattern that touches an edge counts as having light modules on that side.
        return lightSpan(line, pos - 4, pos, row) || lightSpan(line, pos + 7, pos + 11, row);
    }

    private boolean lightSpan(int line, int from, int to, boolean row) {
        // The span is clipped to the grid; a span wholly outside it checks no modules and returns
        // true.
        for (int pos = Math.max(from, 0); pos < Math.min(to, size); pos++) {
            if (at(line, pos, row)) {
                return false;
            }
        }
        return true;
    }
}
