/*
 * Animated sprites built from image fragments. A static table gives each fragment's source
 * rectangle and image, each frame places fragments, and each sequence lists timed frames.
 * Definitions live in the static sprites pool; an instance copies one, sharing its arrays but
 * keeping its own position and playback state. update advances playback one tick, and paint draws
 * the current frame through the platform renderer. acquire and release adjust per-image use
 * counts, and refreshImages then drops unused images and loads needed ones; allocate and
 * readFragments must run before readDef.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

    public Sprite() {
    }

    public Sprite(int slot) {
        // The pool slot must already hold a sprite.
        copyFrom(sprites[slot]);
    }

    public void setSource(int index) {
        copyFrom(sprites[index]);
    }

    public void copyFrom(Sprite src) {
        // Array fields are assigned by reference, so every copy shares the definition's frames,
        // animations, bounds and feature masks, while scalar fields, including playback position,
        // are copied.
        this.pivot = src.pivot;
        this.frameFeatures = src.frameFeatures;
        this.animations = src.animations;
        this.frames = src.frames;
        this.bounds = src.bounds;
        this.offsetX = src.offsetX;
        this.offsetY = src.offsetY;
        this.visible = src.visible;
        this.flagIndex = src.flagIndex;
        this.variant = src.variant;
        this.mirrored = src.mirrored;
        this.frame = src.frame;
        this.sequence = src.sequence;
        this.sequencePos = src.sequencePos;
        this.ticksLeft = src.ticksLeft;
        this.loopCount = src.loopCount;
    }
    public int pivot;
    private short[] bounds;
    private short[][] animations;
    private byte[][] frames;
    private long[][] frameFeatures;
    public int offsetX;
    public int offsetY;
    public boolean visible = true;
    /**
     * Picks which feature mask of the current frame paint uses; -1 draws every fragment.
     */
    public byte flagIndex = -1;
    /**
     * Added to a fragment's image index to pick an alternative image; paint falls back to 0 when
     * the image has fewer variants.
     */
    public byte variant;
    public byte mirrored = 0;
    private short frame = 0;
    public short sequence = -1;
    /**
     * Read index into the current sequence array: 3 is the first entry, and -1 means playback has
     * ended or was never started.
     */
    private short sequencePos = -1;
    private short ticksLeft;
    private short loopCount;
    public static Sprite[] sprites;
    /**
     * Per pool slot this is either 0 or 1, since acquire does nothing on a slot that is already 1.
     */
    private static int[] refCounts;
    private static ImageWrapper[] images;
    /**
     * The low seven bits at an image index give how many consecutive variant slots that image
     * occupies in images.
     */
    private static byte[] imageFlags;
    private static boolean[] loaded;
    /**
     * Number of fragment placements, across acquired sprites, that use each image.
     */
    private static int[] useCounts;
    /**
     * Five bytes per fragment: source x, source y, width, height and image index, each read
     * unsigned.
     */
    private static byte[] fragments;

    public void paint(int originX, int originY) {
        Painter g;
        if ((!this.visible) || (this.frame == -1)) {
            return;
        }
        int baseX = originX + this.offsetX;
        int baseY = originY + this.offsetY;

        byte mirror = this.mirrored;
        int transform = 0;

        byte[] frameData = this.frames[this.frame];

        // Mirroring applies only when the frame's low two header bits equal 2; transform 2 is the
        // MIDP mirror transform.
        if (((frameData[0] & 0x3) == 2) && (mirror != 0)) {
            transform = 2;
        }
        // each bit of the feature mask enables one fragment of the frame
        long features = -1L;
        int variantOffset;
        // With no mask for this frame or this flagIndex, features stays -1 and every fragment is
        // drawn.
        if (this.flagIndex >= 0) {
            if ((frameFeatures != null) && (frameFeatures[this.frame] != null)) {
                if (this.flagIndex < frameFeatures[this.frame].length) {
                    features = frameFeatures[this.frame][this.flagIndex];
                }
            }
        }

        g = Platform.getRenderer();

        // Fragments follow the 5 header bytes at 4 bytes each: signed x, signed y and a big-endian
        // fragment index.
        int cursor = 5;
        int count = frameData.length;

        while (cursor < count) {

            if ((features & 0x1) == 0L) {
                cursor += 4;
            } else {
                int x = frameData[(cursor++)];
                int y = frameData[(cursor++)];

                int fragIndex = (frameData[(cursor++)] & 0xFF) << 8 | frameData[(cursor++)] & 0xFF;

                // the high bit flips the mirroring of this fragment
                int fragmentTransform = transform;
                if ((fragIndex & 0x8000) != 0) {
                    fragIndex &= 32767;
                    fragmentTransform = transform == 2 ? 0 : 2;
                }
                // variantOffset is reused, first as the cursor into the fragment table and then as
                // the variant added to the image index.
                variantOffset = fragIndex * 5;
                int srcX = fragments[(variantOffset++)] & 0xFF;
                int srcY = fragments[(variantOffset++)] & 0xFF;
                int width = fragments[(variantOffset++)] & 0xFF;
                int height = fragments[(variantOffset++)] & 0xFF;
                int imageIndex = fragments[variantOffset] & 0xFF;
                // With 3 recorded variants, variant 2 uses slot imageIndex + 2, while variant 5
                // falls back to imageIndex.
                variantOffset = this.variant < (imageFlags[imageIndex] & 0x7F) ? this.variant : 0;
                ImageWrapper image = images[(imageIndex + variantOffset)];

                if (fragmentTransform == 2) {
                    // Mirroring around the sprite origin moves the span [x, x + width) to [-x -
                    // width, -x); x = 3 with width 10 becomes -13.
                    x = -x - width;
                }
                g.drawRegion(image, srcX, srcY, width, height, fragmentTransform, x + baseX, y + baseY, Graphics.TOP | Graphics.LEFT);

                // With debug mask 32, the frame bounds and an origin cross are drawn after each
                // fragment.
                if (Debug.isMaskSet(32)) {
                    g.setColor(16711680);
                    int left = getLeft();
                    int right = getRight();
                    int top = getTop();
                    int bottom = getBottom();
                    g.drawRect(originX + left + this.offsetX, originY + top + this.offsetY, right - left, bottom - top);

                    g.setColor(0);
                    g.drawLine((originX + this.offsetX) - 3, (originY + this.offsetY) - 1, originX + this.offsetX + 3, (originY + this.offsetY) - 1);
                    g.drawLine((originX + this.offsetX) - 3, originY + this.offsetY + 1, originX + this.offsetX + 3, originY + this.offsetY + 1);
                    g.drawLine((originX + this.offsetX) - 1, (originY + this.offsetY) - 3, (originX + this.offsetX) - 1, originY + this.offsetY + 3);
                    g.drawLine(originX + this.offsetX + 1, (originY + this.offsetY) - 3, originX + this.offsetX + 1, originY + this.offsetY + 3);

                    g.setColor(16776960);
                    g.drawLine((originX + this.offsetX) - 3, originY + this.offsetY, originX + this.offsetX + 3, originY + this.offsetY);
                    g.drawLine(originX + this.offsetX, (originY + this.offsetY) - 3, originX + this.offsetX, originY + this.offsetY + 3);
                }
            }
            // The shift is arithmetic, so a mask with its top bit set keeps feeding ones, and
            // fragments after the 64th follow that bit.
            features >>= 1;
        }
    }

    /**
     * Sequence layout: seq[0] is the type, seq[1] the loop limit and seq[2] the value passed to
     * onAnimationEnd, followed by entries of ticks, dx, dy and frame, or ticks and frame for type
     * 4.
     */
    public void update() {
        if ((this.sequence != -1) && (this.sequencePos != -1)) {
            short[] seq = animations[this.sequence];
            if (seq == null) {
                return;
            }
            while (true) {
                // Each call spends one tick, and the next entry is read only when the count
                // reaches -1; an entry with d ticks stays for d calls, and one with 0 is passed
                // through in the same call.
                this.ticksLeft = (short) (this.ticksLeft - 1);
                if (this.ticksLeft != -1) {
                    break;
                }
                if (this.sequencePos == seq.length) {
                    this.loopCount = (short) (this.loopCount + 1);
                    // With seq[1] = 2 playback ends at the end of the second pass; seq[1] <= 0
                    // keeps it repeating.
                    if ((this.loopCount >= seq[1]) && (seq[1] > 0)) {
                        // Setting -1 before the callback makes a setSequence with the same id from
                        // inside the callback restart it.
                        this.sequencePos = -1;
                        BaseCanvas canvas = GameMain.scene;
                        if (canvas != null) {
                            canvas.onAnimationEnd(this, this.sequence, seq[2]);
                        } else if (GameMain.instance != null) {
                            GameMain.instance.onAnimationEnd(this, this.sequence, seq[2]);
                        }
                        return;
                    }
                    // Rewinding with ticksLeft 0 makes the next pass of the loop read the first
                    // entry at once.
                    this.sequencePos = 3;
                    this.ticksLeft = 0;
                } else {
                    this.ticksLeft = seq[(this.sequencePos++)];
                    if (seq[0] != 4) {
                        short dx = seq[(this.sequencePos++)];
                        short dy = seq[(this.sequencePos++)];
                    }
                    this.frame = seq[(this.sequencePos++)];
                }
            }
            if (seq[0] != 4) {
                // The current entry's dx and dy sit three and two places behind the cursor and are
                // added on every call, so the sprite moves by that step each tick the entry is
                // shown.
                short dx = seq[(this.sequencePos - 3)];
                short dy = seq[(this.sequencePos - 2)];
                this.offsetX += dx;
                this.offsetY += dy;
            }
        }
    }

    public boolean isPlaying() {
        return (this.sequence >= 0) && (this.sequencePos > 0);
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int seq) {
        // Repeated calls with the running sequence leave it alone; a different sequence, or the
        // same one after it ended, restarts it.
        if ((this.sequence != seq) || (this.sequencePos == -1)) {
            startSequence(seq);
        }
    }

    public void startSequence(int seq) {
        this.sequence = (short) seq;
        // The frame stays as it is until the next update, whose first tick reads entry 0.
        this.sequencePos = 3;
        this.ticksLeft = 0;
        this.loopCount = 0;
    }

    /**
     * Jumps to entry frame of animation seq without changing sequence or ticksLeft; for a
     * four-short layout, entry 1's frame comes from index 10 and the cursor moves to 11, the start
     * of entry 2.
     */
    public void setSequenceFrame(int seq, int frame) {
        short[] animation = this.animations[seq];
        int offset;
        if (animation[0] != 4) {
            offset = 4 * frame + 3;
        } else {
            offset = 2 * frame + 1;
        }
        this.frame = animation[(3 + offset)];
        this.sequencePos = (short) (3 + offset + 1);
    }

    public int getFrameIndex() {
        if (!isPlaying()) {
            return -1;
        }
        int n;
        if (animations[sequence][0] != 4) {
            // After entry k is read the cursor is 3 + 4(k + 1), or 3 + 2(k + 1) for type 4, so
            // this gives k; cursor 11 yields 1.
            n = (sequencePos - 3) / 4;
        } else {
            n = (sequencePos - 3) / 2;
        }
        return n - 1;
    }

    public int getSequenceCount() {
        return animations.length;
    }

    public int getCurrentFrameCount() {
        return sequence >= 0 ? getFrameCount(sequence) : 0;
    }

    public int getFrameCount(int sequence) {
        short[] animation = animations[sequence];
        int length = animation.length;
        if (animation[0] != 4) {
            return (length - 3) / 4;
        }
        return (length - 3) / 2;
    }

    public int getWidth() {
        return getRight() - getLeft();
    }

    public int getHeight() {
        return getBottom() - getTop();
    }

    /**
     * Edges come from frame header bytes 1 to 4 as left, top, right and bottom. When mirrored,
     * left and right swap and change sign, matching paint's flip: left -2 and right 8 become -8
     * and 2.
     */
    public int getLeft() {
        if (this.frame >= this.frames.length) {
            Platform.logMessage("ASSERT: spatne zvolena varianta " + this.frame);
            return 0;
        }
        if (this.mirrored != 0) {
            return -frames[this.frame][3];
        }
        return frames[this.frame][1];
    }

    public int getTop() {
        if (this.frame >= this.frames.length) {
            Platform.logMessage("ASSERT: spatne zvolena varianta " + this.frame);
            return 0;
        }
        return frames[this.frame][2];
    }

    public int getRight() {
        if (this.frame >= this.frames.length) {
            Platform.logMessage("ASSERT: spatne zvolena varianta " + this.frame);
            return 0;
        }
        if (this.mirrored != 0) {
            return -frames[this.frame][1];
        }
        return frames[this.frame][3];
    }

    public int getBottom() {
        if (this.frame >= this.frames.length) {
            Platform.logMessage("ASSERT: spatne zvolena varianta " + this.frame);
            return 0;
        }
        return frames[this.frame][4];
    }

    /**
     * Sized by image count; readFragments and refreshImages index these arrays by image index.
     */
    public static void allocate(int num) {
        images = new ImageWrapper[num];
        loaded = new boolean[num];
        useCounts = new int[num];
        imageFlags = new byte[num];
    }

    public static void allocateSprites(int num) {
        sprites = new Sprite[num];
        refCounts = new int[num];
    }

    public void readDef(DataReader reader) {
        short majorVersion = reader.readShort();
        short minorVersion = reader.readShort();

        long features = reader.readLong();

        Debug.log(32, "Sprite.readDef: majorVersion=" + majorVersion + " minorVersion=" + minorVersion + "features " + features);

        // Flag bit 0 means frames carry feature masks, and bit 1 means the masks are stored as
        // longs rather than ints.
        int hasFrameFeatures = (features & 1L) != 0L ? 1 : 0;
        int useLongFeatures = (features & 2L) != 0L ? 1 : 0;

        short noFrames = reader.readShort();
        Debug.log(32, "Sprite.readDef: noFrames=" + noFrames);

        this.frames = new byte[noFrames][];
        for (int f = 0; f < noFrames; f++) {
            short noFragments = reader.readShort();
            Debug.log(32, "Sprite.readDef: frame =" + f + " noFragments " + noFragments);

            // 5 header bytes, then 4 bytes per fragment
            byte[] frame = new byte[5 + noFragments * 4];
            if (hasFrameFeatures != 0) {

                // With masks, the 5 header bytes come first, then a short mask count and the
                // masks, and then the fragment bytes.
                reader.readFully(frame, 0, 5);
                short noFeatureItems = reader.readShort();

                if (noFeatureItems > 0) {
                    if (frameFeatures == null) {
                        // The mask table is created at the first frame that has masks; frames
                        // without masks keep a null row and are drawn whole.
                        frameFeatures = new long[noFrames][];

                    }
                    frameFeatures[f] = new long[noFeatureItems];

                    for (int i = 0; i < noFeatureItems; i++) {
                        if (useLongFeatures != 0) {
                            frameFeatures[f][i] = reader.readLong();
                        } else {
                            frameFeatures[f][i] = reader.readInt();
                        }
                    }
                }
                if (noFragments > 0) {
                    reader.readFully(frame, 5, frame.length - 5);
                }
            } else {

                reader.readFully(frame);
            }
            this.frames[f] = frame;
        }

        this.animations = new short[reader.readShort()][];
        for (int s = 0; s < this.animations.length; s++) {
            short length = reader.readShort();
            byte type = reader.readByte();
            // A type-4 sequence with 5 entries gets 3 + 5 × 2 = 13 shorts.
            short[] seq = new short[3 + length * (type == 4 ? 2 : 4)];

            seq[0] = type;

            seq[1] = reader.readByte();

            seq[2] = reader.readByte();

            for (int i = 3; i < seq.length; i++) {
                seq[i] = reader.readShort();
            }
            this.animations[s] = seq;
        }

        // Reads the static fragment table, so readFragments must already have run.
        computeBounds();
    }

    public static void readFragments(DataReader in) {
        // Sized from the total fragment count at 5 bytes each; groups then fill it in order, and
        // all fragments of a group share one image index.
        fragments = new byte[5 * in.readShort()];
        int fragIdx = 0;
        int groups = in.readShort();
        while (groups > 0) {
            short count = in.readShort();
            int setIndex = in.readUnsignedByte();
            for (int i = count; i > 0; i--) {
                in.readFully(fragments, fragIdx, 4);
                fragIdx += 4;
                fragments[(fragIdx++)] = ((byte) setIndex);
                // Marking the image requires allocate to have sized loaded past the largest image
                // index.
                loaded[setIndex] = true;
            }
            groups--;
        }
        if (Debug.isMaskSet(32)) {
            Platform.logMessage("fragmetny nacteny " + fragments.length);
        }
    }

    public static void acquire(int id) {
        // Only a slot at 0 is counted, so a second acquire changes nothing and a single release
        // undoes it.
        if (refCounts[id] == 0) {
            log("acq.spr." + id);
            refCounts[id] += 1;

            sprites[id].adjustUseCounts(1);
        }
    }

    public static void release(int id) {
        Debug.log(32, "Sprite.release: spriteId=" + id);

        if (id >= sprites.length) {
            return;
        }

        if (refCounts[id] > 0) {
            refCounts[id] -= 1;

            sprites[id].adjustUseCounts(-1);
        }
    }

    private void adjustUseCounts(int delta) {
        // Adds delta once per fragment placement in every frame, so an image used by three
        // fragments rises by 3 on each acquire.
        for (int i = 0; i < frames.length; i++) {
            adjustFragmentUse(i, delta);
        }
    }

    private void adjustFragmentUse(int frameIndex, int delta) {
        byte[] frame = frames[frameIndex];

        int idx = 5;
        int i;
        while (idx < frame.length) {
            idx += 2;

            // The short casts make the value negative when the flip bit is set, but masking with
            // 32767 leaves only the 15-bit index.
            int fragIndex = (short) ((short) (frame[(idx++)] & 0xFF) << 8) | (short) (frame[(idx++)] & 0xFF);
            if ((fragIndex & 0x8000) != 0) {
                fragIndex &= 32767;
            }
            i = fragments[(fragIndex * 5 + 4)] & 0xFF;
            useCounts[i] += delta;
        }
    }

    private static final void log(String s) {
    }

    /**
     * Unloading runs before loading, so images no acquired sprite uses are released before new
     * ones are read.
     */
    public static void refreshImages() {
        int n = useCounts.length;
        int i;
        for (i = 0; i < n; i++) {
            if ((loaded[i]) && (useCounts[i] == 0) && (images[i] != null)) {
                images[i] = null;
                int j = i;
                // The count in imageFlags says how many consecutive slots from the base image hold
                // its variants and must be cleared.
                int k = imageFlags[j] & 0x7F;
                imageFlags[j] = 0;
                for (int x = 0; x < k; x++) {
                    images[(j + x)] = null;
                }
            }
        }
        int counter = 0;
        for (i = 0; i < n; i++) {
            if ((loaded[i]) && (useCounts[i] > 0) && (images[i] == null)) {
                log("SPR:LOADING " + i + " !");
                // The resource name is /s followed by the image index, for example /s12.
                DataReader f = Platform.openResource("/s" + i);
                RandomUtil.readFrame(f, images, imageFlags, i, -1);
                f.close();
                f = null;
                counter++;
                // The loading pump runs after every fourth image read: after the 4th, the 8th and
                // so on.
                if ((counter & 0x3) == 0) {
                    GameMain.pumpLoading();
                }
            }
        }
    }

    private void computeBounds() {
        int n = this.frames.length;
        // Four shorts per frame hold minX, minY, maxX and maxY.
        short[] bounds = new short[4 * n];
        int offset = 0;
        for (int i = 0; i < n; i++) {
            computeFrameBounds(i, bounds, offset);
            offset += 4;
        }
        this.bounds = bounds;
    }

    private void computeFrameBounds(int frameIndex, short[] bounds, int offset) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -2147483647;
        int maxY = -2147483647;

        byte[] frame = this.frames[frameIndex];
        for (int i = 5; i < frame.length; i += 4) {
            int x = frame[i];
            int y = frame[(i + 1)];
            int fragIndex = (frame[(i + 2)] & 0xFF) << 8 | frame[(i + 3)] & 0xFF;

            // The flip bit is cleared so it only selects the fragment; the box is built from
            // unflipped positions.
            if ((fragIndex & 0x8000) != 0) {
                fragIndex &= 32767;

            }
            int fragmentOffset = 5 * fragIndex;
            int w = fragments[(fragmentOffset + 2)] & 0xFF;
            int h = fragments[(fragmentOffset + 3)] & 0xFF;

            minX = Math.min(minX, x);
            minY = Math.min(minY, y);

            // Right and bottom edges are exclusive: a fragment at x -4 with width 10 extends maxX
            // to 6.
            maxX = Math.max(maxX, x + w);

            maxY = Math.max(maxY, y + h);
        }

        bounds[(offset++)] = ((short) minX);
        bounds[(offset++)] = ((short) minY);
        bounds[(offset++)] = ((short) maxX);
        bounds[(offset++)] = ((short) maxY);
    }
}
