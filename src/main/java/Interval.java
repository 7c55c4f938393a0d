/**
 * Holds one interval record that is filled from a DataReader in two calls: readHeader takes the
 * start, end and templateIndex, and readDetails takes a category bitmask and a count of tagged
 * records that set the remaining fields. Records for tags 6 to 9 open a separate resource and read
 * a mesh from it, and tags 15 and 16 load images through MenuScreen. copyFields then spreads the
 * detail fields of one interval to another by reference. Both read methods consume from the
 * reader's current position, so the caller decides which bytes each one sees.
 */
public final class Interval {
    public boolean active;
    /**
     * Bit n is set for each category byte n read by readDetails; no shown code clears it, so
     * reading details twice into one object keeps the earlier bits.
     */
    public int flags;
    public int start;
    public int end;
    public int templateIndex;
    public int startSeg;
    public int endSeg;
    public int skyColor;
    public int width;
    public int height;
    public int speed;
    public int viewRange;
    public int[] stripeHeights;
    public int[] stripeColors;
    /**
     * The only field with an explicit initializer; it stays false unless a tag 23 record appears.
     */
    public boolean narrow = false;
    public boolean leftSolid;
    public boolean rightSolid;
    public boolean defaultSky;
    public boolean defaultFar;
    public MeshData mesh;
    public MeshData leftMesh;
    public MeshData rightMesh;
    public MeshData effectTrack;
    public ImageWrapper skyImage;
    public ImageWrapper farImage;
    public int kind;
    public int leftColor;
    public int rightColor;
    public int[] leftColors;
    public int[] rightColors;
    public int color;

    /**
     * Reads only the size and templateIndex; readDetails reads the rest.
     */
    public final Interval readHeader(DataReader reader) {
        this.start = reader.readInt();
        this.end = reader.readInt();
        // The byte widens sign-extended into the int, so a stored 200 arrives as -56.
        this.templateIndex = reader.readByte();
        return this;
    }

    public final Interval readDetails(DataReader reader) {
        byte[] categories = RandomUtil.readByteArray(reader);
        // Each category byte sets one bit, OR'd into the existing mask, so repeated calls
        // accumulate: {0,3} gives 9. Java masks the shift to 5 bits, so 32 sets bit 0 again.
        for (int i = 0; i < categories.length; i++) {
            // A negative category byte also lands in range after masking: -1 becomes a shift of 31
            // and makes flags negative.
            this.flags |= 1 << categories[i];
        }
        // Tagged records; unknown tags read nothing further.
        short count = reader.readShort();
        for (int i = 0; i < count; i++) {
            // Tags may repeat; a later record with the same tag overwrites the field set by an
            // earlier one.
            switch (reader.readByte()) {
                case 0:
                this.kind = reader.readByte();
                break;
                case 1:
                this.leftColor = reader.readInt();
                break;
                case 2:
                this.leftColors = RandomUtil.readIntArray(reader);
                break;
                case 3:
                this.color = reader.readInt();
                break;
                case 4:
                this.rightColors = RandomUtil.readIntArray(reader);
                break;
                case 5:
                this.rightColor = reader.readInt();
                break;
                case 6: {
                    // Tags 6 to 9 each load a model from ModelPaths.modelPaths[1] plus the index
                    // byte, with their own reader closed after reading. The MeshData is assigned
                    // before it is filled.
                    byte index = reader.readByte();
                    // The byte is appended as decimal text, so index 3 adds "3" and a negative
                    // index adds a minus sign before its digits.
                    DataReader subReader = Platform.openResource(new StringBuffer().append(ModelPaths.modelPaths[1]).append(index).toString());
                    // Only the fresh MeshData is passed in, so any mesh held before this record is
                    // dropped from the field.
                    RaceGame.readModelData(subReader, this.mesh = new MeshData());
                    subReader.close();
                }
                break;
                case 7: {
                    byte index = reader.readByte();
                    DataReader subReader = Platform.openResource(new StringBuffer().append(ModelPaths.modelPaths[1]).append(index).toString());
                    RaceGame.readModelData(subReader, this.leftMesh = new MeshData());
                    subReader.close();
                }
                break;
                case 8: {
                    byte index = reader.readByte();
                    DataReader subReader = Platform.openResource(new StringBuffer().append(ModelPaths.modelPaths[1]).append(index).toString());
                    RaceGame.readModelData(subReader, this.rightMesh = new MeshData());
                    subReader.close();
                }
                break;
                case 9: {
                    byte index = reader.readByte();
                    DataReader subReader = Platform.openResource(new StringBuffer().append(ModelPaths.modelPaths[1]).append(index).toString());
                    RaceGame.readModelData(subReader, this.effectTrack = new MeshData());
                    subReader.close();
                }
                break;
                case 10:
                this.leftSolid = reader.readBoolean();
                break;
                case 11:
                this.rightSolid = reader.readBoolean();
                break;
                case 12:
                this.speed = reader.readInt();
                break;
                case 13:
                this.defaultSky = reader.readBoolean();
                break;
                case 14:
                this.defaultFar = reader.readBoolean();
                break;
                case 15:
                // The short read here is the only payload of tags 15 and 16; the image comes back
                // from MenuScreen rather than from the stream.
                this.skyImage = MenuScreen.loadTextImage(reader.readShort());
                break;
                case 16:
                this.farImage = MenuScreen.loadTextImage(reader.readShort());
                break;
                case 17:
                this.skyColor = reader.readInt();
                break;
                case 18:
                this.width = reader.readInt();
                break;
                case 19:
                this.height = reader.readInt();
                break;
                case 20:
                // Stripe heights and colors arrive in separate records, and nothing here checks
                // that the two arrays have equal lengths.
                this.stripeHeights = RandomUtil.readIntArray(reader);
                break;
                case 21:
                this.stripeColors = RandomUtil.readIntArray(reader);
                break;
                case 22:
                this.viewRange = reader.readInt();
                break;
                case 23:
                narrow = reader.readBoolean();
                break;
                default:
                break;
            }
        }
        return this;
    }

    /**
     * Shallow copy: arrays, meshes and images end up shared with src. active, start, end,
     * templateIndex, startSeg and endSeg are not copied, so dst keeps its own.
     */
    public static final void copyFields(Interval src, Interval dst) {
        // flags is replaced, not merged, so a later readDetails on dst ORs new bits on top of
        // src's bits.
        dst.flags = src.flags;
        dst.kind = src.kind;
        dst.leftColor = src.leftColor;
        dst.rightColor = src.rightColor;
        dst.leftColors = src.leftColors;
        dst.rightColors = src.rightColors;
        dst.color = src.color;
        dst.mesh = src.mesh;
        dst.leftMesh = src.leftMesh;
        dst.rightMesh = src.rightMesh;
        dst.effectTrack = src.effectTrack;
        dst.leftSolid = src.leftSolid;
        dst.rightSolid = src.rightSolid;
        dst.width = src.width;
        dst.height = src.height;
        dst.speed = src.speed;
        dst.defaultSky = src.defaultSky;
        dst.defaultFar = src.defaultFar;
        dst.skyImage = src.skyImage;
        dst.farImage = src.farImage;
        dst.skyColor = src.skyColor;
        dst.stripeColors = src.stripeColors;
        dst.stripeHeights = src.stripeHeights;
        dst.viewRange = src.viewRange;
        dst.narrow = src.narrow;
    }
}
