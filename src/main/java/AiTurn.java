/**
 * Fills its three fields from a DataReader in order (byte, short, int) and returns itself.
 */
public final class AiTurn
{
	public int group;
	public int index;
	public int position;

	public final AiTurn readFrom(DataReader in)
	{
		group = in.readByte();
		index = in.readShort();
		position = in.readInt();
		return this;
	}
}
