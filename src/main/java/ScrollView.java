/*
 * Keeps a single scroll offset, view size and map size in static fields, and queues images for a
 * 448 by 259 map on RenderQueue. The queued images are a background panel, two buttons, side items
 * that react to the ball, parallax tiles, sprite rows and animated sprites. The constructor stores
 * the game screen and view size and resets the offset; setState then picks a starting offset for
 * each state. scrollTo and clampScroll derive the offset from a focus point, and drawTop,
 * drawTiles and animate read it to place their images. Images are not painted here; each one is
 * added to RenderQueue with a layer number.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollView {
    /**
     * Shared by all instances and overwritten by each constructor; drawItems reads the ball from
     * it and scrollTo calls back into it.
     */
    static GameScreen game;
    static final int NO_STATE = 0;
    static int viewWidth;
    static int viewHeight;
    static byte tileSize = 24;
    static byte tileStep = 24;
    static String[] labels;
    /**
     * Top-left of the visible area in map pixels; being static, setOffset, scrollTo and
     * clampScroll all write the same value.
     */
    static int scrollX;
    static int scrollY;
    static short slotX;
    static short slotY;
    static byte state;
    static byte frame;
    static boolean busy;
    /**
     * Map size, used as the upper clamp in scrollTo, the right-hand x in drawSlots and drawItems,
     * and the bounds in isInside; the constructor and setState both restore 448 by 259.
     */
    static short mapWidth = 448;
    static short mapHeight = 259;
    /**
     * isInside accepts y only from 10 below this value, that is from 113.
     */
    final static short headerHeight = 103;
    public final static byte ROW_SIZE = 20;
    /**
     * scrollTo and clampScroll subtract 88 and 130 as literals, so changing these constants alone
     * does not move the view.
     */
    public final static int LEFT_MARGIN = 88;
    public final static int TOP_MARGIN = 130;

    public void collectGarbage() {
        System.gc();
    }

    public ScrollView(GameScreen screen, int width, int height){
        game = screen;
        viewWidth = width;
        viewHeight = height;
        setOffset(0, 0);
        mapWidth = 448;
        mapHeight = 259;
    }

    public static void setOffset(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /**
     * The cast to byte wraps values above 127, so setState(256) behaves like state 0; state 0
     * starts 33 pixels down, states 1 and 4 keep the current offset, and every other state returns
     * to the origin.
     */
    public void setState(int newState) {
        state = (byte)newState;
        this.collectGarbage();
        busy = false;
        frame = 0;
        switch(state) {
        case 0:
            setOffset(0, 0x21);
            break;
        case 1:
        case 4:
            break;
        default:
            setOffset(0, 0);
            break;
        }

        frame = 0;
        busy = false;
        mapWidth = 448;
        mapHeight = 259;
    }

    public void drawTop(){
 
        // The panel is placed at the scroll offset rather than at a fixed map position, so it
        // moves with the view.
        RenderQueue.addFillableRect((byte) 1,scrollX, scrollY, 176, 208, true, Graphics.TOP | Graphics.LEFT, 2069221, 1);

        drawButtons(0, 0);

        drawItems(-25, 186);

        this.game.drawAnim();
    }
    
    public static void drawButtons(int x, int y) {
        RenderQueue.addImage(17, x + 0 , y +79,
            Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
        RenderQueue.addImage(17, x+ 224 , y +79,
            Graphics.TOP | Graphics.LEFT, (byte) 1, 1);
    }

    public void drawSlots(int x, int y) {
        // Buttons always go to the origin whatever x and y are passed.
        drawButtons(0, 0);
        
        final int[][] bounds = new int[][]{
            {0, 0, 31, 103}, {32, 0, 9, 65}, {32, 66, 9, 42}};
        final byte[][] frames = new byte[][]{
            {0, 0, 25, 10}, {0, 10, 0x19, 0x10}, {0, 0x1a, 25, 16}, {0, 0x2a, 0x19, 0xf}};
        RenderQueue.addImage(11, x,
            y , Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 160);
        // The right slot sits mapWidth - 40 to the right of x, 408 with the default width, on
        // layer 200 rather than 160.
        RenderQueue.addImage(11,x
            + mapWidth - 30 - 10,
            y , Graphics.BOTTOM | Graphics.LEFT, (byte) 1, 200);
        
    }
    // the x argument is not used; items are laid out from a fixed left edge
    public void drawItems(int x, int y) {
        
        int left = -25;
        final byte[][] frames = new byte[][]{
            {0, 0, 25, 10}, {0, 10, 0x19, 0x10}, {0, 0x1a, 25, 16}, {0, 0x2a, 0x19, 0xf}};
        // Rows of five shorts: kind, left x offset, y offset, right x offset, and a fifth field
        // not read here. The hex constants are negative ints that fit a short, so with y 186 the
        // kind 3 item lands at x 20, y 109.
        final short[] layout = new short[]{
            0, 0, 0, 0, 0, 3, 45, 0xffffffb3, 11, 0, 4, 45, 0xffffffbd, 11, 0};

        for(int i = 0; i < layout.length; i += 5) {
            if (layout[i] < 3) {
                RenderQueue.addImage(11,left + layout[i + 1],
                    y + layout[i + 2], Graphics.BOTTOM |  Graphics.LEFT, (byte) 0, 160);
            } else if (layout[i] == 3) {
                RenderQueue.addImageFromBytes(4,left + layout[i + 1], y + layout[i + 2],
                    frames[layout[i] - 3], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 160);
            } else if (layout[i] == 4) {
                // A ball state of -1 lifts the item to layer 200. State 1 with the ball's 13 by 13
                // box overlapping the item's 25 by 16 box alternates frames 1 and 2 on even and
                // odd frameCounter. Otherwise frame 1 stays on layer 160.
                if (game.ball.state == -1) {
                    RenderQueue.addImageFromBytes(4,left + layout[i + 1]
                        , y + layout[i + 2], frames[layout[i] - 3], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 200);
                } else if(game.ball.state == 1
                        && RenderQueue.rectsOverlap(left + layout[i + 1], 
                        y + layout[i + 2], 25,16, game.ball.x,game.ball.y, 13, 13)) {
                        RenderQueue.addImageFromBytes(4,left + layout[i + 1]
                        , y + layout[i + 2], frames[layout[i] - 3 + GameScreen.frameCounter%2], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 200);
                } else {
                    RenderQueue.addImageFromBytes(4,left + layout[i + 1]
                        , y + layout[i + 2], frames[layout[i] - 3], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 160);
                }
            }
        }

        // The second pass repeats the rows on the right, taking x from the fourth field plus
        // mapWidth - 28 and passing byte 1. With the default width the kind 0 image lands at 395
        // and the kind 3 item at 406.
        for(int i = 0; i < layout.length; i += 5) {
            if (layout[i] < 3) {
                RenderQueue.addImage(11,left + layout[i
             + 3] + mapWidth - 30 + 2,
                y + layout[i + 2], Graphics.BOTTOM | Graphics.LEFT, (byte) 1, 160);
            } else if (layout[i] == 3) {
                RenderQueue.addImageFromBytes(4,left
                 + layout[i + 3] + mapWidth - 30 + 2,
                y + layout[i + 2], frames[layout[i] - 3], Graphics.BOTTOM | Graphics.LEFT, (byte) 1, 160);
            } else if (layout[i] == 4) {
                if (game.ball.state == -1) {
                    RenderQueue.addImageFromBytes(4,left + layout[i
                     + 3] + mapWidth - 30 + 2,
                        y + layout[i + 2], frames[layout[i] - 3], Graphics.BOTTOM | Graphics.LEFT, (byte) 1, 200);
                }else if(game.ball.state == 1
                        && RenderQueue.rectsOverlap(left + layout[i + 3] + mapWidth - 30, 
                        y + layout[i + 2], 25,16, game.ball.x,game.ball.y, 13, 13)) {
                        RenderQueue.addImageFromBytes(4,left + layout[i + 3] + mapWidth - 30 + 2
                        , y + layout[i + 2], frames[layout[i] - 3 + GameScreen.frameCounter%2], Graphics.BOTTOM | Graphics.LEFT, (byte) 1, 200);
                } else {
                    RenderQueue.addImageFromBytes(4,left + layout[i + 3] + mapWidth - 30 + 2
                        , y + layout[i + 2], frames[layout[i] - 3], Graphics.BOTTOM | Graphics.LEFT, (byte) 1, 160);
                }
            }
        }
    }
    public void redrawTop() {
        this.drawTop();
    }

    /**
     * Repeats one image across the view at y, with two extra copies so the run still covers the
     * view after the start shifts.
     */
    public static void drawTiles(byte imageId, int y, int speed, int layer) {
        Image image = RenderQueue.getImage((int) imageId);
        int width = image.getWidth();
        int height = image.getHeight();
        int count = viewWidth / width + 2;
        // the layer scrolls at speed percent of the view's scroll
        int startX = scrollX * speed * 10 / 1000;

        // Advances the start in whole widths until it is less than one width left of scrollX. For
        // example, scrollX 100, speed 50 and width 32 give 50, then 82, and seven copies in a 176
        // view span 82 to 306. With a speed above 100 startX is already right of scrollX and the
        // loop does nothing.
        while(scrollX - startX >= width) {
            startX += width;
        }

        for(int i = 0; i < count; ++i) {
            RenderQueue.addImageRegion(imageId, 
                startX + i * width,
                y, 0, 0, width, height, Graphics.TOP|Graphics.LEFT, (byte) 0, layer);
        }

    }

    public void paint(Graphics g) {
        switch(state) {
 
        default:
            break;
 
        }
    }
    
    /**
     * Only each row's first two entries, the bottom-left point, are read; a null array queues
     * nothing.
     */
    public void drawSprites(short[][] sprites, byte imageId, int layer){
        if(sprites == null){
            return;
        }

        int count = sprites.length;
        int i = 0;
        while(i < count){
            RenderQueue.addImage(imageId, sprites[i][0],
                sprites[i][1], Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
            i++;
        }
    }

    /**
     * Each sprite row holds x, y, kind (0 to 2), image id, mode, frame width, frame height and an
     * animation step. Rows with mode 0 are skipped, and every other row is advanced one step per
     * call; a mode 2 row moves toward the view's top-left corner, its step rising by two a call,
     * and turns to mode 0 when the first of those rises lands on 6 (so only from an odd step).
     */
    public void animate(short[][] sprites) {
        if(sprites == null){
            return;
        }

        // Declared outside the loop and replaced for each row by the kind switch below.
        byte[][] frames = null;
        byte[] frameOrder = null;
        byte[] offsetsX = null;
        byte[] offsetsY = null;

        for(int i = 0; i < sprites.length; ++i){

            switch(sprites[i][4]) {
                default:
                    break;
                case 0:
                    continue;
            }

            switch(sprites[i][2]) {
            case 0:
                frames = new byte[][]{
                    {0, 0, 14, 6}, {15, 0, 17, 9}, {0, 9, 24, 13}, {24, 9, 12, 11}};
                frameOrder = new byte[]{
                    0, 0, 1, 1, 2, 2, 1, 1};
                offsetsX = new byte[]{
                    0, 0, -2, -2, -6, -6, -2, -2};
                offsetsY = new byte[]{
                    0, 0, 2, 2, 4, 4, 2, 2};
                break;
            case 1:
                frames = new byte[][]{
                    {0, 0, 12, 10}, {12, 0, 17, 14}, {29, 0, 21, 17}};
                frameOrder = new byte[]{
                    0, 0, 1, 1, 2, 2, 1, 1};
                offsetsX = new byte[]{
                    0, 0, -3, -3, -5, -5, -3, -3};
                offsetsY = new byte[]{
                    0, 0, 1, 1, 2, 2, 1, 1};
                break;
            case 2:
                frames = new byte[][]{
                    {0, 0, 21, 10}, {0, 10, 26, 13}, {0, 23, 32, 16}};
                frameOrder = new byte[]{
                    0, 0, 1, 1, 2, 2, 1, 1};
                offsetsX = new byte[]{
                    0, 0, -2, -2, -5, -5, -2, -2};
                offsetsY = new byte[]{
                    0, 0, 2, 2, 3, 3, 2, 2};
            }

            // Entry 7 indexes all three eight-entry tables, so it must stay within 0 to 7. Entries
            // 5 and 6 receive the chosen frame's width and height.
            int frameId = frameOrder[sprites[i][7]];
            sprites[i][5] = (short)frames[frameId][2];
            sprites[i][6] = (short)frames[frameId][3];
            int dx = offsetsX[sprites[i][7]];
            int dy = offsetsY[sprites[i][7]];
            switch(sprites[i][4]) {
            case 2:
                // The target is 20 left of and 10 above the scroll offset, and each call covers a
                // quarter of the gap. From (100, 80) with offset (0, 0) the step is (-30, -22), as
                // integer division truncates toward zero.
                int[] step = computeStep(sprites[i][0], sprites[i][1], scrollX - 20, scrollY - 10, 4, 10);
                sprites[i][0] = (short)(sprites[i][0] + step[0]);
                sprites[i][1] = (short)(sprites[i][1] + step[1]);
                ++sprites[i][7];
                if(sprites[i][7] == 6){
                    sprites[i][4] = 0;
                }

                dx = 0;
                dy = 0;
                frameId = 2;
            }

            // The sprite's y doubles as its layer, so sprites lower on the map get higher layers;
            // the gauge width comes from entry 5.
            RenderQueue.addImageFromBytes(sprites[i][3], sprites[i][0] + dx, sprites[i][1] + dy, frames[frameId], Graphics.BOTTOM | Graphics.LEFT, (byte)0, sprites[i][1]);
            RenderQueue.drawGauge(sprites[i][0], sprites[i][1], sprites[i][5], 4, sprites[i][1]);
            ++sprites[i][7];
            // Wraps after the eighth step so the cycle repeats.
            if(sprites[i][7] == frameOrder.length){
                sprites[i][7] = 0;
            }
        }
    }

    public void scrollTo(int x, int y) {

        // Puts the focus point 88 right of and 130 below the view's top-left, then clamps to 0 and
        // to map size minus view size. For example, x 300 with map 448 and view 176 gives 212, and
        // x 50 gives 0. The min runs last, so a view wider than the map ends negative.
        scrollX = (short)(x - 88);
        scrollX = (short)Math.max(scrollX, 0);
        scrollX = (short)Math.min(scrollX, mapWidth - viewWidth);
        scrollY = (short)(y - 130);
        scrollY = (short)Math.max(scrollY, 0);
        scrollY = (short)Math.min(scrollY, mapHeight - viewHeight);

        // Called only after both axes are clamped, so it sees the final offset.
        game.updateShake();

    }

    /**
     * Reads a byte as 0 to 255: -1 gives 255, and 127 stays 127.
     */
    static int toUnsigned(byte value) {
        int result = value;
        if(value < 0)
        {
            result = 256 + value;
        }

        return result;
    }

    public static void drawRow(int imageId, int y, int spacing, int count, int layer){


        RenderQueue.getImage(imageId).getHeight();

        // Starting at -1 adds a copy at -spacing, so count + 1 copies are queued. ROW_SIZE fills
        // the anchor position, and 20 equals Graphics.TOP | Graphics.LEFT.
        for(int i = -1; i < count; ++i){
            RenderQueue.addImage(imageId, i * spacing,
                y, ROW_SIZE, (byte) 0, layer);
        }
    }

    /**
     * Each axis moves one divisor-th of its gap. When both truncated parts are 0, both become
     * minStep, so a gap of (3, -2) with divisor 4 yields (10, 10). A divisor of 0 throws
     * ArithmeticException.
     */
    public static int[] computeStep(int fromX, int fromY, int toX, int toY, int divisor, int minStep) {
        int[] step = new int[2];
        step[0] = (toX - fromX) / divisor;
        step[1] = (toY - fromY) / divisor;
        if(step[0] == 0 && step[1] == 0) {
            step[0] = minStep;
            step[1] = minStep;
        }

        return step;
    }

    /**
     * Same arithmetic as scrollTo, but clamped to a fixed 480 by 300 area instead of the map size,
     * and no shake update follows.
     */
    public void clampScroll(int x, int y) {
        scrollX = (short)(x - 88);
        scrollX = (short)Math.max(scrollX, 0);
        scrollX = (short)Math.min(scrollX, 480 - viewWidth);
        scrollY = (short)(y - 130);
        scrollY = (short)Math.max(scrollY, 0);
        scrollY = (short)Math.min(scrollY, 300 - viewHeight);
    }

    /**
     * Accepts x from 26 to mapWidth - width - 26 and y from 113 to mapHeight - 5 (254 by default);
     * height and callback are not read. With width 20 the x range is 26 to 402.
     */
    public boolean isInside(int x, int y, int width, int height, Callback callback) {
        byte margin = 26;
        return x >= margin && x <= mapWidth - width - margin && y >= headerHeight + 10 && y <= mapHeight - 5;
    }
    public void drawFrame(final int x, final int y, final int z, final byte type) {
        final byte[][] frames = {
            {0, 0, 32, 38},
            {32, 1, 27, 20},
            {32, 21, 36, 24},
            {59, 1, 17, 12},
            {76, 0, 49, 25},
            {68, 25, 45, 17},
            {114,25, 16, 12},
            {125,0, 41,25}};

    }
}
