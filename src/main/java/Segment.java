/**
 * Holds twelve ints that readValues fills in order from a DataReader, returning this so calls can
 * chain.
 */
public final class Segment {
    public int[] values = new int[12];

    public final Segment readValues(final DataReader dataReader) {
        for (int i = 0; i < this.values.length; ++i) {
            this.values[i] = dataReader.readInt();
        }
        return this;
    }
}
