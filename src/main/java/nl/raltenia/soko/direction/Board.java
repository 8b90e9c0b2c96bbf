package nl.raltenia.soko.direction;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A representation of the game board. Cells are stored row by row in a flat
 * array. Each cell value is a single bit flag: 1 floor, 2 target, 4 box,
 * 8 box on target, 16 player, 32 player on target, 64 wall; 0 means no cell.
 */
public final class Board implements Parcelable, Cloneable, Level2 {

    /**
     * The flattened array of cells.
     */
    private int[] cells;

    /**
     * The width of the board.
     */
    private int width;

    /**
     * The height of the board.
     */
    private int height;

    /**
     * Extra bytes carried with the board. They are not hashed and not written to the parcel, and
     * clone() leaves the copy sharing this same array.
     */
    private byte[] data;

    /**
     * A queue entry of the flood fill.
     */
    private static final class Node {
        Node next;
        int x;
        int y;
        int distance;
    }

    /**
     * Converts the cell value to a unique character. This is needed for hashing
     * the board.
     * 
     * @param input
     *            The cell value to convert
     * @return The unique character
     */
    private static byte toChar(final int input) {
        byte result;
        switch (input) {
        case 1:
            result = ' ';
            break;
        case 2:
            result = '.';
            break;
        case 4:
            result = '$';
            break;
        case 8:
            result = '*';
            break;
        case 16:
            result = '@';
            break;
        case 32:
            result = '+';
            break;
        case 64:
            result = '#';
            break;
        // Only the seven single-flag values have a character. Here 0 (no cell) and any value with
        // more than one bit set throw, so a board must hold no empty cells before it is hashed.
        default:
            throw new AssertionError("No NONE");
        }
        return result;
    }

    /**
     * Creates a new game board with the given size.
     * 
     * @param boardWidth
     *            The width
     * @param boardHeight
     *            The height
     */
    public Board(final int boardWidth, final int boardHeight) {
        this.width = boardWidth;
        this.height = boardHeight;
        this.cells = new int[boardWidth * boardHeight];
    }

    /**
     * Removes the leftmost column of cells, shifting the rest to the left.
     */
    private void removeFirstColumn() {
        for (int y = 0; y < height; y++) {
            // The width stays the same, so the last column is zeroed and the caller tracks how
            // many columns are still in use. Example: the row [a b c] becomes [b c 0].
            System.arraycopy(cells, width * y + 1, cells, width * y, width - 1);
            cells[y * width + width - 1] = 0;
        }
    }

    /**
     * Removes the top row of cells, shifting the rest up.
     */
    private void removeFirstRow() {
        // The height stays the same and the bottom row is zeroed, as with columns.
        System.arraycopy(cells, width, cells, 0, width * height - width);
        Arrays.fill(cells, width * (height - 1), width * height,
                0);
    }

    /**
     * Rotates the field 90 degrees clockwise.
     */
    private void rotate90() {
        final int oldWidth = this.width;
        final int oldHeight = this.height;
        // Example: width 3, height 2 becomes width 2, height 3. New row x is old column x read
        // from bottom to top, so the old bottom-left cell (0, 1) lands at newData[0].
        final int[] newData = new int[oldWidth * oldHeight];
        for (int x = 0; x < oldWidth; x++) {
            for (int y = 0; y < oldHeight; y++) {
                newData[x * oldHeight + y] = this.cells[(oldHeight - 1 - y)
                        * oldWidth + x];
            }
        }
        this.cells = newData;
        this.width = oldHeight;
        this.height = oldWidth;
    }

    /**
     * Rotates the field 180 degrees.
     */
    private void rotate180() {
        // Rows are stored one after another, so reversing the flat array turns the board by 180
        // degrees. Width and height stay, and the middle cell of an odd-length array stays in
        // place.
        for (int x = 0; x < cells.length / 2; x++) {
            final int
            temp = cells[x];
            cells[x] = cells[(cells.length - x) - 1];
            cells[(cells.length - x) - 1] = temp;
        }
    }

    /**
     * Flips the field vertically.
     */
    private void flipVertical() {
        // Swaps row i with row height-1-i. With an odd height the middle row stays put.
        for (int i = 0; i < this.height / 2; i++) {
            for (int x = 0; x < width; x++) {
                final int
                temp = this.cells[width * i + x];
                this.cells[width * i + x] = this.cells[width * (height - 1 - i)
                        + x];
                this.cells[width * (height - 1 - i) + x] = temp;
            }
        }
    }

    /**
     * Finds and returns the width
     * 
     * @return The width
     */
    @Override
    public final int getWidth() {
        return width;
    }

    /**
     * Return the cell at col, row.
     * 
     * @param x
     *            The x-coordinate
     * @param y
     *            The y-coordinate
     * @return The cell at x, y
     */
    @Override
    public final int get(final int x, final int y) {
        return this.cells[y * width + x];
    }

    /**
     * Return the element on the board at the given point.
     * 
     * @param coords
     *            A point on the grid
     * @return The element
     */
    @Override
    public final int get(final Point coords) {
        return cells[coords.y * width + coords.x];
    }

    /**
     * Sets the cell at x, y.
     * 
     * @param x
     *            The x-coordinate
     * @param y
     *            The y-coordinate
     * @param value
     *            The new value
     */
    public final void set(final int x, final int y,
 final int value) {
        this.cells[width * y + x] = value;
    }

    /**
     * Rotates, flips or rotates and flips the field according to the given
     * orientation.
     * 
     * @param orientations
     *            The rotations to perform
     */
    public void transform(final Orientation orientations) {
        // At most one branch runs, and NONE leaves the board unchanged. ROTATE270 is built as 180
        // then 90. Each flip variant flips after rotating, and that order matters because
        // rotations and flips do not commute.
        if (orientations == Orientation.ROTATE90) {
            rotate90();
        }
        if (orientations == Orientation.ROTATE180) {
            rotate180();
        }
        if (orientations == Orientation.ROTATE270) {
            rotate180();
            rotate90();
        }
        if (orientations == Orientation.FLIP) {
            flipVertical();
        }
        if (orientations == Orientation.ROTATE90FLIP) {
            rotate90();
            flipVertical();
        }
        if (orientations == Orientation.ROTATE180FLIP) {
            rotate180();
            flipVertical();
        }
        if (orientations == Orientation.ROTATE270FLIP) {
            rotate180();
            rotate90();
            flipVertical();
        }
    }

    /**
     * Sets the cell at a point.
     * 
     * @param point
     *            The point
     * @param value
     *            The new value
     */
    public final void set(final Point point, final int value) {
        this.cells[point.y * width + point.x] = value;
    }

    /**
     * Performs a flood fill through the board. This starts in the given source
     * node, and continues until no more changes can be made. If a destination
     * is given, the search will abort when that value is reached. Cells whose
     * value shares a bit with the obstacles mask are impassable.
     * 
     * @param array
     *            The array to use as the map, it will first be filled with -1
     * @param start
     *            Where to start from
     * @param goal
     *            Where to stop at
     * @param obstacles
     *            The bits that make a cell impassable
     */
    public void floodFill(final int[][] array, final Point start,
            final Point goal, final int obstacles) {
        // array is indexed [y][x] and needs at least getHeight() rows of at least width entries.
        // Only the first width entries of each row are reset.
        for (int y = 0; y < getHeight(); y++) {
            // Set all to -1 = unreachable
            Arrays.fill(array[y], 0, width, -1);
        }

        Node head = null; // Current working position.
        Node spareNode = null; // Processed nodes, reused before allocating new ones.
        // The queue is a singly linked list from head to lastNode. Processed nodes go onto
        // spareNode and are reused before new ones are allocated.
        Node lastNode = new Node(); // Tail of the queue.

        lastNode.x = start.x;
        lastNode.y = start.y;
        lastNode.distance = 0;
        head = lastNode;
        // The start cell gets distance 0 even when it matches the obstacle mask, since only
        // neighbours are tested against the mask.
        array[lastNode.y][lastNode.x] = 0;
        while (head != null) {
            // Neighbours are tried up, left, down, right. A cell is queued only once, when its -1
            // is first replaced, so stored values are shortest step counts, as in a breadth-first
            // search.
            int toNode = -1;
            if (head.y - 1 >= 0
                    && (cells[width * (head.y - 1) + head.x] & obstacles) == 0
                    && (array[head.y - 1][head.x] == -1)) {
                toNode = array[head.y - 1][head.x] = head.distance + 1;
                // The goal is checked only on newly reached neighbours, so a goal equal to start
                // never stops the search early. After a break the goal holds its distance and
                // cells not yet reached keep -1.
                if (goal != null && head.x == goal.x && head.y - 1 == goal.y) {
                    break;
                }
                final Node newNode;
                if (spareNode != null) {
                    newNode = spareNode;
                    spareNode = spareNode.next;
                } else {
                    newNode = new Node();
                }
                lastNode.next = newNode;
                newNode.x = head.x;
                newNode.y = head.y - 1;
                newNode.distance = toNode;
                lastNode = newNode;
            }

            if (head.x - 1 >= 0
                    && (cells[width * head.y + head.x - 1] & obstacles) == 0
                    && array[head.y][head.x - 1] == -1) {
                toNode = array[head.y][head.x - 1] = head.distance + 1;
                if (goal != null && head.x - 1 == goal.x && head.y == goal.y) {
                    break;
                }

                final Node newNode;
                if (spareNode != null) {
                    newNode = spareNode;
                    spareNode = spareNode.next;
                } else {
                    newNode = new Node();
                }
                lastNode.next = newNode;
                newNode.x = head.x - 1;
                newNode.y = head.y;
                newNode.distance = toNode;
                lastNode = newNode;
            }

            if (head.y + 1 < getHeight()
                    && (cells[width * (head.y + 1) + head.x] & obstacles) == 0
                    && array[head.y + 1][head.x] == -1) {
                toNode = array[head.y + 1][head.x] = head.distance + 1;
                if (goal != null && head.x == goal.x && head.y + 1 == goal.y) {
                    break;
                }

                final Node newNode;
                if (spareNode != null) {
                    newNode = spareNode;
                    spareNode = spareNode.next;
                } else {
                    newNode = new Node();
                }
                lastNode.next = newNode;
                newNode.x = head.x;
                newNode.y = head.y + 1;
                newNode.distance = head.distance + 1;
                lastNode = newNode;
            }

            if (head.x + 1 < getWidth()
                    && (cells[width * head.y + head.x + 1] & obstacles) == 0
                    && array[head.y][head.x + 1] == -1) {
                toNode = array[head.y][head.x + 1] = head.distance + 1;
                if (goal != null && head.x + 1 == goal.x && head.y == goal.y) {
                    break;
                }

                final Node newNode;
                if (spareNode != null) {
                    newNode = spareNode;
                    spareNode = spareNode.next;
                } else {
                    newNode = new Node();
                }
                lastNode.next = newNode;
                newNode.x = head.x + 1;
                newNode.y = head.y;
                newNode.distance = toNode;
                lastNode = newNode;
            }

            Node nextNode;
            // head.next must be read before head goes onto the spare list, because that step
            // overwrites next.
            nextNode = head.next;

            head.next = spareNode;
            spareNode = head;

            head = nextNode;
        }
    }

    /**
     * Checks whether any box stands on a frozen cell, which results in a
     * guaranteed deadlock.
     * 
     * @param frozen
     *            A map
     * @return Whether there is a deadlock or not.
     */
    public boolean hasDeadlock(final boolean[][] frozen) {
        boolean deadlockFound = false;

        // Detect boxes (on or off a target) on frozen cells.
        for (int y = 0; y < getHeight() && !deadlockFound; y++) {
            for (int x = 0; x < getWidth(); x++) {
                // 0xc matches a box (4) or a box on a target (8). frozen is indexed [y][x] and
                // must cover the whole board.
                if (frozen[y][x] && (get(x, y) & 0xc) != 0) {
                    deadlockFound = true;
                    break;
                }
            }
        }
        return deadlockFound;
    }

    /**
     * Computes the hash of this field, with a given algorithm.
     * 
     * @param algorithm
     *            The algorithm to use
     * @return The hash
     */
    public byte[] computeHash(final MessageDigest algorithm) {
        // Only the cell characters are digested, not the size. So a 2x3 and a 3x2 board with the
        // same cells in row order hash alike, and the result depends on the current orientation.
        final int mapSize = height * width;
        final byte[] array = new byte[mapSize];
        for (int i = 0; i < mapSize; i++) {
            array[i] = toChar(cells[i]);
        }
        return algorithm.digest(array);
    }

    /**
     * Creates a new distance map.
     * 
     * @param start
     *            Where to start from
     * @param goal
     *            Where to stop at
     * @param obstacles
     *            The bits that make a cell impassable
     * @return The distance map
     */
    public int[][] distanceMap(final Point start, final Point goal,
            final int obstacles) {
        // Cells not reachable from start, or not reached before an early stop at goal, hold -1.
        int[][] distances =
                new int[getHeight()][getWidth()];
        floodFill(distances, start, goal, obstacles);
        return distances;
    }

    /**
     * Returns the height
     * 
     * @return The height
     */
    @Override
    public final int getHeight() {
        return height;
    }

    /**
     * Returns the orientation whose cell layout gives the smallest hash. Its
     * inverse can be used to undo this orientation.
     * 
     * @param algorithm
     *            The algorithm to use
     * @return The ID
     */
    public Orientation findCanonicalOrientation(
            final MessageDigest algorithm) {
        // Each block below writes the cells in the order transform() would leave them for that
        // orientation. The hashed bytes therefore match those of the transformed board, and this
        // board is never changed.
        Orientation bestOrientation = Orientation.NONE;
        byte[] bestId;
        final int mapSize = width * height;
        final byte[] work = new byte[mapSize];
        Comparator<byte[]> comparator =
                new Comparator<byte[]>() {
                    private int compareBytes(final byte[] o1, final byte[] o2) {
                        int result = 0;
                        for (int i = 0; i < o1.length; i++) {
                            // Bytes compare as signed values, so 0x80 to 0xFF sort before 0x00.
                            // Both digests come from one algorithm and have equal length.
                            final int comparison = Byte.valueOf(o1[i]).compareTo(o2[i]);
                            if (comparison != 0) {
                                result = comparison;
                                break;
                            }
                        }
                        return result;
                    }

                    @Override
                    public int compare(final byte[] arg0, final byte[] arg1) {
                        return compareBytes(arg0, arg1);
                    }

                };
        for (int i = 0; i < mapSize; i++) {
            work[i] = toChar(cells[i]);
        }
        bestId = algorithm.digest(work);
        byte[] id;

        int currentIndex = 0;
        // Rotate 90
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                work[currentIndex] = toChar(cells[width * y + x]);
                currentIndex++;
            }
        }
        id = algorithm.digest(work);
        // Strict less-than keeps the earlier orientation on a tie, so NONE wins over an equal
        // hash.
        if (comparator.compare(id, bestId) < 0) {
            bestId = id;
            bestOrientation = Orientation.ROTATE90;
        }

        currentIndex = 0;
        // Rotate 180
        for (int i = mapSize - 1; i >= 0; i--) {
            work[currentIndex] = toChar(cells[i]);
            currentIndex++;
        }
        id = algorithm.digest(work);
        if (comparator.compare(id, bestId) < 0) {
            bestOrientation = Orientation.ROTATE180;
            bestId = id;
        }

        currentIndex = 0;
        // Rotate 270
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                work[currentIndex] = toChar(cells[width * y + x]);
                currentIndex++;
            }
        }
        id = algorithm.digest(work);
        if (comparator.compare(id, bestId) < 0) {
            bestId = id;
            bestOrientation = Orientation.ROTATE270;
        }

        currentIndex = 0;
        // Flip, (vertical)
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                work[currentIndex] = toChar(cells[width * y + x]);
                currentIndex++;
            }
        }
        id = algorithm.digest(work);
        if (comparator.compare(id, bestId) < 0) {
            bestId = id;
            bestOrientation = Orientation.FLIP;
        }

        currentIndex = 0;
        // Rotate 90, Flip
        for (int x = width - 1; x >= 0; x--) {
            for (int y = height - 1; y >= 0; y--) {
                work[currentIndex] = toChar(cells[width * y + x]);
                currentIndex++;
            }
        }
        id = algorithm.digest(work);
        if (comparator.compare(id, bestId) < 0) {
            bestId = id;
            bestOrientation = Orientation.ROTATE90FLIP;
        }

        currentIndex = 0;
        // Rotate 180, Flip
        for (int y = 0; y < height; y++) {
            for (int x = width - 1; x >= 0; x--) {
                work[currentIndex] = toChar(cells[width * y + x]);
                currentIndex++;
            }
        }
        id = algorithm.digest(work);
        if (comparator.compare(id, bestId) < 0) {
            bestId = id;
            bestOrientation = Orientation.ROTATE180FLIP;
        }

        currentIndex = 0;
        // Rotate 270, Flip
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                work[currentIndex] = toChar(cells[width * y + x]);
                currentIndex++;
            }
        }
        id = algorithm.digest(work);
        if (comparator.compare(id, bestId) < 0) {
            bestId = id;
            bestOrientation = Orientation.ROTATE270FLIP;
        }

        return bestOrientation;
    }

    /**
     * Resizes the map.
     * 
     * @param newWidth
     *            The new width
     * @param newHeight
     *            The new height
     */
    void resize(final int newWidth, final int newHeight) {
        // Keeps the top-left block. Cells outside the old size start as 0, and shrinking drops the
        // right columns and bottom rows. Example: growing 32x32 to 64x64 copies old row i to index
        // i*64.
        final int[] newCells = new int[newWidth * newHeight];
        final int copyWidth = Math.min(this.width, newWidth);
        final int copyHeight = Math.min(this.height, newHeight);
        for (int i = 0; i < copyHeight; i++) {
            System.arraycopy(cells, i * width, newCells, i * newWidth,
                    copyWidth);

        }
        this.cells = newCells;
        this.width = newWidth;
        this.height = newHeight;
    }

    /**
     * Checks whether a point is contained within the board or not.
     * 
     * @param coords
     *            The point to check.
     * @return True if within, false otherwise.
     */
    @Override
    public final boolean contains(final Point coords) {
        return coords.x >= 0 && coords.x < this.width && coords.y >= 0
                && coords.y < this.height;
    }

    /**
     * Checks whether the game is complete, that is, if no box stands off a
     * target.
     * 
     * @return True if the game is complete, false otherwise.
     */
    public final boolean isComplete() {
        boolean result = true;
        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < getWidth(); x++) {
                // Only a plain box (4) counts, since a box on a target is 8. The break leaves only
                // the inner loop, which is enough because result never goes back to true.
                if (cells[y * width + x] == 4) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() copies fields shallowly, so cells is copied to keep the two boards' moves
        // apart, while data stays shared.
        Board clone = (Board) super.clone();
        clone.cells = this.cells.clone();
        return clone;
    }

    /**
     * Finds the player, and returns its coordinates
     * 
     * @return The coordinates, or null if there is no player
     */
    @Override
    public final Point findPlayer() {
        Point result = null;
        // 0x30 matches the player (16) or the player on a target (32). The first match in row
        // order is returned.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Player, on or off a target
                if ((cells[y * width + x] & 0x30) != 0) {
                    result = new Point(x, y);
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Turns empty cells and cells the player cannot reach into walls, then
     * crops the border columns and rows that hold only walls.
     * 
     */
    public void trim() {
        // Wall off unreachable cells.
        int[][] distances = distanceMap(findPlayer(), null,
                64);
        // Only walls (64) block the fill, so boxes do not cut off the area behind them. Walls come
        // back as -1 and stay walls, and cells holding 0 become walls here.
        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < getWidth(); x++) {
                if (distances[y][x] == -1 || this.get(x, y) == 0) {
                    set(x, y, 64);
                }
            }
        }

        // These count the columns and rows still in use. The remove helpers keep the array size,
        // and resize() at the end drops the unused right and bottom part.
        int newWidth = getWidth();
        int newHeight = getHeight();
        boolean allEmpty = true;

        // Remove wall-only left columns
        while (allEmpty) {
            // Left columns are checked over all rows before any top row is removed. The top-row
            // check then looks only at the columns still in use.
            for (int row = 0; row < newHeight; row++) {
                if (get(0, row) != 64) {
                    allEmpty = false;
                }
            }
            if (allEmpty) {
                this.removeFirstColumn();
                newWidth--;
            }
        }

        allEmpty = true;

        // Remove wall-only top rows
        while (allEmpty) {
            for (int col = 0; col < newWidth; col++) {
                if (get(col, 0) != 64) {
                    allEmpty = false;
                }
            }
            if (allEmpty) {
                this.removeFirstRow();
                newHeight--;
            }
        }

        allEmpty = true;

        // Remove wall-only right columns
        while (allEmpty) {
            for (int row = 0; row < newHeight; row++) {
                if (get(newWidth - 1, row) != 64) {
                    allEmpty = false;
                }
            }
            if (allEmpty) {
                // Right columns and bottom rows need no shifting. Lowering the count is enough,
                // because resize() keeps the top-left block.
                newWidth--;
            }
        }

        allEmpty = true;

        // Remove wall-only bottom rows
        while (allEmpty) {
            for (int col = 0; col < newWidth; col++) {
                if (get(col, newHeight - 1) != 64) {
                    allEmpty = false;
                }
            }
            if (allEmpty) {
                newHeight--;
            }
        }
        resize(newWidth, newHeight);
    }

    /**
     * Computes a unique identifying hash of this level.
     * 
     * @return The hash
     */
    public byte[] getHash() throws NoSuchAlgorithmException {
        // This is the SHA-1 of the cells in their current orientation. It throws AssertionError if
        // any cell is 0 or a combined value.
        return computeHash(MessageDigest.getInstance("SHA1"));
    }

    /**
     * Computes the orientation with which this configuration corresponds to the
     * canonical orientation.
     * 
     * @return The ID
     */
    public Orientation getCanonicalOrientation()
            throws NoSuchAlgorithmException {
        // Uses the same SHA-1 digest as getHash(), compared across all eight orientations.
        return findCanonicalOrientation(MessageDigest
                .getInstance("SHA1"));

    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Constructs an array signalling which cells are dead, i.e. they are never
     * useful to push a box on.
     * 
     * @return An array with the dead cells.
     */
    public boolean[][] getDeadCells() {
        // With no player, every cell stays false.
        Point player = findPlayer();
        boolean[][] deadCells = new boolean[getHeight()][getWidth()];

        if (player != null) {
            // Only walls block this fill, and boxes do not. Unreachable cells count as blocked
            // sides in both steps below.
            int[][] distances = distanceMap(player, null,
                    64);

            // Step 1: Mark reachable corner cells without a target (0x2a = any target)
            for (int y = 0; y < getHeight(); y++) {
                for (int x = 0; x < getWidth(); x++) {
                    // 0x2a matches any target (2, 8 or 32). A target-free cell blocked above or
                    // below, and also left or right, is a corner where a box can no longer be
                    // pushed.
                    if(distances[y][x] != -1 && (get(x, y) & 0x2a) == 0) {
                        boolean top = y == 0 || distances[y - 1][x] == -1;
                        boolean bottom = y == getHeight() - 1 || distances[y + 1][x] == -1;
                        boolean left = x == 0 || distances[y][x - 1] == -1;
                        boolean right = x == getWidth() - 1 || distances[y][x + 1] == -1;

                        if((top || bottom) && (left || right)) {
                            deadCells[y][x] = true;
                        }
                    }
                }
            }

            // Step 2: Mark runs of reachable cells in rows and columns that hold no
            // target and have no cell with both side neighbours reachable
            for (int y = 0; y < getHeight(); y++) {
                // A run is a maximal stretch of reachable cells in the row. It is dead when none
                // of its cells holds a target and none has reachable cells both above and below
                // through which a box could leave the row.
                int lineStart = 0;
                boolean lineDead = true;
                boolean lineComplete = false;
                boolean lineMoveable = false;
                for (int x = 0; x < getWidth(); x++) {
                    // The start test and the end test never both fire on one cell, since one needs
                    // the cell reachable and the other unreachable.
                    if(distances[y][x] != -1 && !lineComplete){
                        lineStart = x;
                        lineDead = true;
                        lineComplete = true;
                        lineMoveable = false;
                    }

                    if(distances[y][x] == -1 && lineComplete) {
                        if(lineDead && !lineMoveable) {
                            for(int i = lineStart; i < x; ++i)
                                deadCells[y][i] = true;
                        }
                        lineComplete = false;
                    }

                    if(lineComplete) {
                        if((get(x, y) & 0x2a) != 0) {
                            lineMoveable = true;
                        }
                        if(y > 0 && distances[y - 1][x] != -1 &&
                                y < (getHeight() - 1) && distances[y + 1][x] != -1) {
                            lineDead = false;
                        }
                    }
                }

                // A run that reaches the right edge has no closing unreachable cell, so it is
                // closed here.
                if(lineComplete && lineDead && !lineMoveable) {
                    for (int x = lineStart; x < getWidth(); ++x)
                        deadCells[y][x] = true;
                }
            }

            // This is the same pass over columns. Here the left and right neighbours decide
            // whether a box could leave the column.
            for (int x = 0; x < getWidth(); x++) {
                int lineStart = 0;
                boolean lineDead = true;
                boolean lineComplete = false;
                boolean lineMoveable = false;
                for (int y = 0; y < getHeight(); y++) {
                    if(distances[y][x] != -1 && !lineComplete){
                        lineStart = y;
                        lineDead = true;
                        lineComplete = true;
                        lineMoveable = false;
                    }

                    if(distances[y][x] == -1 && lineComplete) {
                        if(lineDead && !lineMoveable) {
                            for(int i = lineStart; i < y; ++i)
                                deadCells[i][x] = true;
                        }
                        lineComplete = false;
                    }

                    if(lineComplete) {
                        if((get(x, y) & 0x2a) != 0) {
                            lineMoveable = true;
                        }
                        if(x > 0 && distances[y][x - 1] != -1 &&
                                x < (getWidth() - 1) && distances[y][x + 1] != -1) {
                            lineDead = false;
                        }
                    }
                }

                if(lineComplete && lineDead && !lineMoveable) {
                    for (int y = lineStart; y < getHeight(); ++y)
                        deadCells[y][x] = true;
                }
            }
        }
        return deadCells;
    }

    /**
     * Clears floor cells that the player cannot reach.
     */
    public void clearUnreachable() {
        Point player = findPlayer();
        if(player != null) {
            int[][] distances = distanceMap(player, null,
                    64);

            for(int y = 0; y < getHeight(); ++y) {
                for(int x = 0; x < getWidth(); ++x) {
                    // Only plain floor (1) is cleared to 0. Unreachable targets, boxes and walls
                    // keep their value.
                    if(get(x, y) == 1 && distances[y][x] == -1) {
                        set(x, y, 0);
                    }
                }
            }
        }

    }

    /**
     * Writes the size and the cells to the parcel.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // data is not written. createFromParcel must read these values in the same order.
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeIntArray(this.cells);
    }

    /**
     * Creates an object which supports parcelling.
     * 
     */
    public static final Parcelable.Creator<Board> CREATOR =
            new Parcelable.Creator<Board>() {
                @Override
                public Board createFromParcel(final Parcel source) {
                    final int width = source.readInt();
                    final int height = source.readInt();
                    Board result = new Board(width, height);
                    // The constructor sizes cells to width*height, which must equal the length of
                    // the written array.
                    source.readIntArray(result.cells);
                    return result;
                }

                @Override
                public Board[] newArray(final int size) {
                    return new Board[size];
                }
            };

    /**
     * Represents an orientation of a Board. Boards can be rotated, flipped or
     * both. This represents all possible combinations.
     * 
     */
    public enum Orientation {
        /**
         * This is just the normal orientation.
         */
        NONE,
        /**
         * The normal orientation rotated by 90 degrees.
         */
        ROTATE90,
        /**
         * The normal orientation rotated by 180 degrees.
         */
        ROTATE180,
        /**
         * The normal orientation rotated by 270 degrees.
         */
        ROTATE270,
        /**
         * The normal orientation flipped once.
         */
        FLIP,
        /**
         * The normal orientation rotated by 90 degrees, and then flipped.
         */
        ROTATE90FLIP,
        /**
         * The normal orientation rotated by 180 degrees, and then flipped.
         */
        ROTATE180FLIP,
        /**
         * The normal orientation rotated by 270 degrees, and then flipped.
         */
        ROTATE270FLIP;

        /**
         * Finds the orientation that undoes this one.
         * 
         * @return The rotation transform
         */
        Orientation inverse() {
            // Rotations by 90 and 270 undo each other. 180 and every flip variant are their own
            // inverse, because a rotation followed by a flip is a reflection.
            final Orientation reverse;
            switch (this) {
            case NONE:
                reverse = Orientation.NONE;
                break;
            case ROTATE90:
                reverse = Orientation.ROTATE270;
                break;
            case ROTATE180:
                reverse = Orientation.ROTATE180;
                break;
            case ROTATE270:
                reverse = Orientation.ROTATE90;
                break;
            case FLIP:
                reverse = Orientation.FLIP;
                break;
            case ROTATE90FLIP:
                reverse = Orientation.ROTATE90FLIP;
                break;
            case ROTATE180FLIP:
                reverse = Orientation.ROTATE180FLIP;
                break;
            case ROTATE270FLIP:
                reverse = Orientation.ROTATE270FLIP;
                break;
            default:
                throw new AssertionError("Invalid Orientation");
            }
            return reverse;
        }
    }
}
