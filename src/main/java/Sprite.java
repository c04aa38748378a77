/**
 * Sprite placed on a cell grid that moves smoothly between cell positions.
 */
public final class Sprite {

    // indicadores de pixeis das tiles
    public static int cellWidth;
    /**
     * Pixels per cell; cellSpacing is pixels per sub-step.
     */
    public static int cellHeight;
    public static int cellSpacing;
    /**
     * initPool must run first; creating more than maxInstances sprites throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int nextInstanceIndex = 0;
    /**
     * All created instances.
     * @see #instanceIndex
     * @see #maxInstances
     */
    public static Sprite[] instances;
    /**
     * Maximum instances.
     */
    public static int maxInstances;
    /**
     * Instance index in the 'instances'
     * @see #instances
     * @see #maxInstances
     */
    public int instanceIndex;
    public boolean isStock = false;
    public boolean inFlight = false;
    public int stockTarget;
    public int cellX, cellY;
    public int offsetX, offsetY;
    public int subX;
    /**
     * Alignment mode.
     */
    public int mode;
    public int flightTarget;
    private int pathCapacity;
    public int pathType;
    public int posX;
    public int posY;
    /**
     * Sub-step and alignment of the current target, reapplied when the move ends.
     */
    private int subStep;
    private int subAlign;
    public long lastUpdateTime = 0;
    public boolean wrappingVertically;
    public int autoMovePriority;
    private boolean positioned;
    /**
     * Two ints per point; a first value of 200 marks an empty point.
     */
    private int pathPoints[];
    /**
     * Added once to the next move's target, then cleared.
     */
    private int pendingDx;
    private int pendingDy;
    private int targetX;
    private int targetY;
    private int deltaX;
    private int deltaY;
    /**
     * Direction scaled by 1000 for integer maths: deltaX 60 over distance 100 gives 600.
     */
    private int stepX;
    private int stepY;
    /**
     * Distance covered in the current move, reset when it finishes.
     */
    private int elapsed;
    /**
     * Extra distance per update, a tenth of the move's length.
     */
    private int frameTicks;
    private int startX;
    private int startY;
    public boolean moving;
    /**
     * A second leg from queueMove is waiting.
     */
    private boolean queued;
    private int gridX;
    private int gridY;
    private int queuedX;
    private int queuedY;
    private int queuedStep;
    private int queuedMode;
    private int queuedOffsetX;
    private int queuedOffsetY;
    public int mark;
    public int pointCount;

    //-- constructors
    public Sprite(int fadeValue) {
        setPosition(0, 0, 0, 0);
        enable();
        moving = false;
        queued = false;
        instanceIndex = Sprite.nextInstanceIndex;
        // Throws if initPool has not been called or the pool is full.
        Sprite.instances[Sprite.nextInstanceIndex++] = this;
        flightTarget = 0;
    }

    /**
     * 
     * @param maxInstances
     * @param tilePixelWidth
     * @param tilePixelHeight
     * @param spacing
     */
    public static final void initPool( int maxInstances, final int tilePixelWidth, final int tilePixelHeight, final int spacing ) {
        // Resetting the index drops earlier sprites from updateAll.
        Sprite.instances = new Sprite[ maxInstances ];
        Sprite.maxInstances = maxInstances;
        Sprite.nextInstanceIndex = 0;

        Sprite.cellWidth = tilePixelWidth;
        Sprite.cellHeight = tilePixelHeight;
        Sprite.cellSpacing = spacing;
    }

    /**
     * 
     */
    public static final void releasePool() {
        if ( Sprite.instances != null ) {
            Sprite.instances = null;
        }
    }

    //-- static methods

    /**
     * Updates all instances
     * @see #update
     */
    public static final void updateAll() {
        for ( int loopIndex = 0; loopIndex < Sprite.maxInstances; loopIndex++ ) {
            if ( Sprite.instances[ loopIndex ] != null ) {
                Sprite.instances[ loopIndex ].update();
            }
        }

    }

    /**
     * Enables pixel position updates.
     */
    public final void enable() {
        positioned = true;
    }

    /**
     * Changes position
     * Flag bits above the cell values shift the sprite by half a cell.
     * @param subAlign Puts into a given alignment mode:
     * <li>0:standard mode
     * <li>1:adds subX steps horizontally
     * <li>2:adds subX steps vertically
     * @see #subX
     */
    public final void setPosition(int cellX, int cellY, int subX, int subAlign) {
        // Flags are only examined for large values. 0x1000/0x2000 shift x by plus/minus half a
        // cell, 0x4000/0x8000 shift y by plus/minus half a cell; the flag is then removed, so
        // 0x1003 is cell 3 plus cellWidth/2.
        if (cellX>=4096||cellY>4096){

        if ( Sprite.hasFlag( cellX, 4096 ) ) {
            offsetX = Sprite.cellWidth / 2;
            cellX ^= 0x1000;
        } else if ( Sprite.hasFlag( cellX, 8192 ) ) {
            offsetX = -( Sprite.cellWidth / 2 );
            cellX ^= 0x2000;
        }

        if ( Sprite.hasFlag( cellY, 32768 ) ) {
            offsetY = -( Sprite.cellHeight / 2 );
            cellY ^= 0x8000;
        } else if ( Sprite.hasFlag( cellY, 16384 ) ) {
            offsetY = Sprite.cellHeight / 2;
            cellY ^= 0x4000;
        }

        }

        // Without a flag, offsetX and offsetY keep their previous values.
        this.cellX = cellX;
        this.cellY = cellY;
        this.subX = subX;
        this.mode = subAlign;
        applyPosition();
    }

    /**
     * Moves off the grid on the given side (0: x = -2, 1: x = 10, 2: y = -5, 3: y = 12),
     * then re-enters from the opposite side and moves to the given cell.
     */
    public final void queueMove(int cellX, int cellY, int step, final int subAlign, int fromStep, final int side, int offsetX, int offsetY) {
        // The given cell is the final destination; the first leg goes off-grid.
        queued = true;
        queuedX = cellX;
        queuedY = cellY;
        queuedStep = ( step >= 0 ) ? step : 0;
        queuedMode = subAlign;
        queuedOffsetX = offsetX;
        queuedOffsetY = offsetY;
        // Only one axis is replaced: the other coordinate stays at the destination.
        if ( side == 0 ) {
            cellX = -2;
        } else if ( side == 1 ) {
            cellX = 10;
        } else if ( side == 2 ) {
            wrappingVertically = true;
            cellY = -5;
        } else if ( side == 3 ) {
            wrappingVertically = true;
            cellY = 12;
        }
        // Horizontal exits with differing steps take the larger one, halved above 2: step 3 and
        // fromStep 6 give 3, then 2 below.
        if ( step != fromStep ) {
            if ( side == 1 || side == 0 ) {
                step = Math.max( step, fromStep );
                if ( step > 2 ) {
                    step /= 2;
                } else if ( step > 1 ) {
                    step--;
                }
            }
        }
        // Every first leg uses one step less than requested, never below 0.
        if ( step > 0 ) {
            step--;
        }

        setCell( cellX, cellY, step, subAlign, offsetX, offsetY );
    }

    /**
     * Starts a move to the given cell.
     * @param cellX
     * @param cellY
     * @param step step count used by the alignment mode
     * @param subAlign
     * @param offsetX
     * @param offsetY
     */
    public final void setCell(final int cellX, final int cellY, int step, final int subAlign, final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        gridX = cellX;
        gridY = cellY;
        // A negative step counts as 0.
        step = ( step >= 0 ) ? step : 0;
        subStep = step;
        this.subAlign = subAlign;
        int medMov = subStep * Sprite.cellSpacing;
        // cellWidth 20, cellSpacing 4, cellX 3, step 2 with subAlign 1 gives x = 68 plus offsetX.
        startMove( gridX * Sprite.cellWidth + ( ( subAlign == 1 ) ? medMov : 0 ) + offsetX, gridY * Sprite.cellHeight + ( ( subAlign == 2 ) ? medMov : 0 ) + offsetY );
    }

    /**
     * Prepares and calculates values for sprite movement.
     * @param targetX
     * @param targetY
     * @see #update
     */
    public final void startMove(final int targetX, final int targetY) {
        this.targetX = targetX + pendingDx;
        this.targetY = targetY + pendingDy;
        startX = posX;
        startY = posY;
        pendingDx = 0;
        pendingDy = 0;
        deltaX = this.targetX - posX;
        deltaY = this.targetY - posY;
        // A distance of 0 makes the integer divisions below throw ArithmeticException, so the
        // target must differ from the current position.
        int medMov = Shuffler.distance( deltaX, deltaY );
        stepX = deltaX * 1000 / medMov;
        stepY = deltaY * 1000 / medMov;
        // Longer moves advance faster: distance 100 adds 10, so each update covers 22.
        frameTicks = medMov / 10;
        moving = true;
    }

    /**
     * Update method for the Sprite.
     * @see #updateAll
     */
    public final void update() {
        if ( moving ) {
            advance();
        }
    }

    /**
     * Advances the current move by one step.
     */
    private void advance() {
        // Integer truncation can leave the position short; the finishing branch snaps to the exact
        // target.
        elapsed += 12 + frameTicks;
        final int medMovX = ( stepX * ( elapsed ) / 1000 );
        final int medMovY = ( stepY * ( elapsed ) / 1000 );
        if ( Math.abs( medMovX ) >= Math.abs( deltaX ) && Math.abs( medMovY ) >= Math.abs( deltaY ) ) {
            posX = startX + deltaX;
            posY = startY + deltaY;
            finishMove();
        } else {
            // Each axis is clamped on its own so it stops at its target while the other keeps
            // moving.
            if ( Math.abs( medMovX ) >= Math.abs( deltaX ) ) {
                posX = startX + deltaX;
            } else {
                posX = startX + medMovX;
            }

            if ( Math.abs( medMovY ) >= Math.abs( deltaY ) ) {
                posY = startY + deltaY;
            } else {
                posY = startY + medMovY;
            }
        }
    }

    /**
     * Completes movement of Sprite
     * @see #update
     */
    private void finishMove() {
        int boundedCellX = gridX, boundedCellY = gridY;
        if ( queued ) {
            queued = false;
            // A leg ending at column -2 re-enters at 10 and vice versa, without animation.
            if ( gridX == -2 || gridX == 10 ) {
                boundedCellX = ( gridX == -2 ) ? 10 : -2;
            }

            // Row -5 re-enters at 12; row 12 re-enters at -2.
            if ( gridY == -5 || gridY == 12 ) {
                boundedCellY = ( gridY == -5 ) ? 12 : -2;
            }

            setPosition( boundedCellX, boundedCellY, subStep, subAlign );
            setCell( queuedX, queuedY, queuedStep, queuedMode, queuedOffsetX, queuedOffsetY );
        } else {
            setPosition( gridX, gridY, subStep, subAlign );
            moving = false;
            wrappingVertically = false;

            // Stamped only when the whole move ends, not between queued legs.
            lastUpdateTime = System.currentTimeMillis();
        }
        // Reset after both branches, so the second leg starts from zero.
        elapsed = 0;

    }

    /**
     * Moves sprite to the pixel position of <code>cellX,cellY</code>.
     * @see #cellWidth
     * @see #cellHeight
     */
    private void applyPosition() {
        // While disabled, the call only re-enables updates and leaves posX/posY unchanged.
        if ( positioned ) {
            int medMov = subX * Sprite.cellSpacing;
            posX = cellX * Sprite.cellWidth + ( ( mode == 1 ) ? medMov : 0 ) + offsetX;
            posY = cellY * Sprite.cellHeight + ( ( mode == 2 ) ? medMov : 0 ) + offsetY;
        } else {
            enable();
        }
    }

    /**
     * Defines a path and clears its points (200 marks an empty point).
     * @param pathId
     * @param size number of points
     */
    public final void initPath(int pathId, int size) {
        pathCapacity = size;
        pathType = pathId;
        pointCount = 0;
        pathPoints = new int[ size * 2 ];
        for ( int iC = 0; iC < pathCapacity; iC++ ) {
            pathPoints[ iC * 2 ] = 200;
            pathPoints[ iC * 2 + 1 ] = 0;
        }

    }

    /**
     * Appends a point to the path.
     * @param card
     * @param state
     */
    public final void addPoint(final int card, final int state) {
        // No bounds check; adding past the capacity throws.
        pathPoints[ pointCount * 2 ] = card;
        pathPoints[ pointCount * 2 + 1 ] = state;
        pointCount++;
    }

    /**
     * Sets the point at the given index.
     * @param index
     * @param card
     * @param state
     */
    public final void setPoint(final int index, final int card, final int state) {
        pathPoints[ index * 2 ] = card;
        pathPoints[ index * 2 + 1 ] = state;
        // Counts even when overwriting. compactFrom relies on this: each shift's setPoint +1 and
        // removePoint -1 cancel out, so only the initial removal lowers the count.
        pointCount++;

    }

    /**
     * Clears the point at the given index.
     * @param index
     */
    public final void removePoint(final int index) {
        // An already empty point is skipped so the count is not decremented twice.
        if ( pathPoints[ index * 2 ] == 200 ) {
            return;
        }

        pathPoints[ index * 2 ] = 200;
        pathPoints[ index * 2 + 1 ] = 0;
        pointCount--;

    }

    /**
     * Removes the point at the given index and moves the following points back by one.
     * @param index
     */
    public final void compactFrom(int index) {
        removePoint( index );

        // Stops at the first empty point or the end of the path: A,B,C,empty compacted from 0
        // becomes B,C,empty,empty.
        while ( getPointX( ++index ) != 200 )
         {
            setPoint( index - 1, getPointX( index ), getPointY( index ) );
            removePoint( index );
        }

    }

    /**
     * Gets the first value of a point.
     * @param index
     * @return the value, or 200 if the index is outside the path
     */
    public final int getPointX(final int index) {
        // Out-of-range indices read as empty, which ends compactFrom's loop.
        return index >= 0 && index * 2 + 1 < pathPoints.length ? pathPoints[ index * 2 ] : 200;

    }

    /**
     * Gets the second value of a point.
     * @param index
     */
    public final int getPointY(final int index) {
        // Only negative indices are guarded; an index past the end throws.
        return index < 0 ? 0 : pathPoints[ index * 2 + 1 ];

    }

    /**
     * Swaps the first values of two points.
     * @param a
     * @param b
     */
    public final void swapPoints(final int a, final int b) {
        // Only first values are exchanged; second values stay with their index.
        final int t = pathPoints[ a * 2 ];
        pathPoints[ a * 2 ] = pathPoints[ b * 2 ];
        pathPoints[ b * 2 ] = t;
    }

    /**
     * Sets the second value of a point.
     */
    public final void setPointY(final int index, final int state) {
        pathPoints[ index * 2 + 1 ] = state;
    }

    public static final boolean hasFlag( int value, final int flag ) {
        // True if any bit of flag is set in value.
        if ( ( value & flag ) > 0 ) {
            return true;
        }
        return false;
    }
}
