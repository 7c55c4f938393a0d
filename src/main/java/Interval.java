public final class Interval {
    public boolean enabled;
    public int categoryMask;
    public int sizeX;
    public int sizeY;
    public int anchor;
    public int delay;
    public int frameIndex;
    public int priority;
    public int repeatCount;
    public int duration;
    public int speed;
    public int loopStart;
    public int[] frameList;
    public int[] soundIds;
    public boolean hidden = false;
    public boolean mirrored;
    public boolean looping;
    public boolean active;
    public boolean visible;
    public MeshData primaryTrack;
    public MeshData secondaryTrack;
    public MeshData hitTrack;
    public MeshData effectTrack;
    public ImageWrapper frontImage;
    public ImageWrapper backImage;
    public int kind;
    public int offsetX;
    public int offsetY;
    public int[] xOffsets;
    public int[] yOffsets;
    public int zOrder;

    /**
     * Reads only the size and anchor; readDetails reads the rest.
     */
    public final Interval readHeader(DataReader reader) {
        this.sizeX = reader.readInt();
        this.sizeY = reader.readInt();
        this.anchor = reader.readByte();
        return this;
    }

    public final Interval readDetails(DataReader reader) {
        byte[] categories = RandomUtil.readByteArray(reader);
        // Each category byte sets one bit, OR'd into the existing mask, so repeated calls
        // accumulate: {0,3} gives 9. Java masks the shift to 5 bits, so 32 sets bit 0 again.
        for (int i = 0; i < categories.length; i++) {
            this.categoryMask |= 1 << categories[i];
        }
        // Tagged records; unknown tags read nothing further.
        short count = reader.readShort();
        for (int i = 0; i < count; i++) {
            switch (reader.readByte()) {
                case 0:
                this.kind = reader.readByte();
                break;
                case 1:
                this.offsetX = reader.readInt();
                break;
                case 2:
                this.xOffsets = RandomUtil.readIntArray(reader);
                break;
                case 3:
                this.zOrder = reader.readInt();
                break;
                case 4:
                this.yOffsets = RandomUtil.readIntArray(reader);
                break;
                case 5:
                this.offsetY = reader.readInt();
                break;
                case 6: {
                    // Tags 6 to 9 each load a model from ModelPaths.modelPaths[1] plus the index
                    // byte, with their own reader closed after reading. The MeshData is assigned
                    // before it is filled.
                    byte index = reader.readByte();
                    DataReader subReader = Platform.openResource(new StringBuffer().append(ModelPaths.modelPaths[1]).append(index).toString());
                    RaceGame.readModelData(subReader, this.primaryTrack = new MeshData());
                    subReader.close();
                }
                break;
                case 7: {
                    byte index = reader.readByte();
                    DataReader subReader = Platform.openResource(new StringBuffer().append(ModelPaths.modelPaths[1]).append(index).toString());
                    RaceGame.readModelData(subReader, this.secondaryTrack = new MeshData());
                    subReader.close();
                }
                break;
                case 8: {
                    byte index = reader.readByte();
                    DataReader subReader = Platform.openResource(new StringBuffer().append(ModelPaths.modelPaths[1]).append(index).toString());
                    RaceGame.readModelData(subReader, this.hitTrack = new MeshData());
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
                this.mirrored = reader.readBoolean();
                break;
                case 11:
                this.looping = reader.readBoolean();
                break;
                case 12:
                this.speed = reader.readInt();
                break;
                case 13:
                this.active = reader.readBoolean();
                break;
                case 14:
                this.visible = reader.readBoolean();
                break;
                case 15:
                this.frontImage = MenuScreen.loadTextImage(reader.readShort());
                break;
                case 16:
                this.backImage = MenuScreen.loadTextImage(reader.readShort());
                break;
                case 17:
                this.priority = reader.readInt();
                break;
                case 18:
                this.repeatCount = reader.readInt();
                break;
                case 19:
                this.duration = reader.readInt();
                break;
                case 20:
                this.frameList = RandomUtil.readIntArray(reader);
                break;
                case 21:
                this.soundIds = RandomUtil.readIntArray(reader);
                break;
                case 22:
                this.loopStart = reader.readInt();
                break;
                case 23:
                hidden = reader.readBoolean();
                break;
                default:
                break;
            }
        }
        return this;
    }

    /**
     * Shallow copy: arrays, meshes and images end up shared with src. enabled, sizeX, sizeY,
     * anchor, delay and frameIndex are not copied, so dst keeps its own.
     */
    public static final void copyFields(Interval src, Interval dst) {
        dst.categoryMask = src.categoryMask;
        dst.kind = src.kind;
        dst.offsetX = src.offsetX;
        dst.offsetY = src.offsetY;
        dst.xOffsets = src.xOffsets;
        dst.yOffsets = src.yOffsets;
        dst.zOrder = src.zOrder;
        dst.primaryTrack = src.primaryTrack;
        dst.secondaryTrack = src.secondaryTrack;
        dst.hitTrack = src.hitTrack;
        dst.effectTrack = src.effectTrack;
        dst.mirrored = src.mirrored;
        dst.looping = src.looping;
        dst.repeatCount = src.repeatCount;
        dst.duration = src.duration;
        dst.speed = src.speed;
        dst.active = src.active;
        dst.visible = src.visible;
        dst.frontImage = src.frontImage;
        dst.backImage = src.backImage;
        dst.priority = src.priority;
        dst.soundIds = src.soundIds;
        dst.frameList = src.frameList;
        dst.loopStart = src.loopStart;
        dst.hidden = src.hidden;
    }
}
