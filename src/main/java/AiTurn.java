public final class AiTurn
{
	public int count;
	public int offset;
	public int flags;

	public final AiTurn readFrom(DataReader in)
	{
		// The fields are read as a byte, a short and an int, in that order.
		count = in.readByte();
		offset = in.readShort();
		flags = in.readInt();
		return this;
	}
}
