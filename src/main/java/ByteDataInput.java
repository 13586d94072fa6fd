/*
 * Loads a whole input stream into one byte array at construction, then serves DataInput reads,
 * line reads and byte-pattern searches by moving an index through that array. data, totalSize and
 * position are static, so a new instance replaces the buffer and resets the position for all
 * callers, including the static seekBytes. Multi-byte values are big-endian and are built byte by
 * byte through read; readByte raises IOException("EOF") when the data runs out.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads input stream data in a form which is easier to extract data from
 */

public final class ByteDataInput extends InputStream implements DataInput
{

  // cache all the data in a single byte array
  public static byte[] data;

  public static int totalSize;
  private static int initialSize;
  public static int position;

  // TODO: Is markPostion even needed?
  private static int markPosition;

  private InputStream source;

  /** Creates a new instance of ByteDataInput */
  public ByteDataInput(InputStream in) throws IOException
  {
    position = markPosition = 0;
    source = in;
    // The buffer size is whatever available() reports now; readFully then fills exactly that many
    // bytes.
    initialSize = source.available();
    totalSize = initialSize;

    data = new byte[initialSize];
    if (source != null) new DataInputStream(source).readFully(data);
  }

  public final void close() throws IOException
  {
    if (source != null) source.close();
  }

  public final int available()
  {
    // Bytes left to read; e.g. with 100 bytes loaded and position 30 this gives 70.
    return initialSize - position;
  }

  public final int getPosition()
  {
    // Equals position while totalSize and initialSize match: 100 - 70 = 30.
    return totalSize - available();
  }

  public final int read()
  {
    // At the end this returns -1 without advancing, so every later call also returns -1.
    if (position >= data.length) { return -1; }
    return data[position++] & 0xff;
  }

  /** Returns previous byte, returns -1 on underflow */
  public final int unreadByte()
  {
    // With nothing read yet, available() equals totalSize and -1 is returned.
    if (position == 0)
    {
      if (available() == totalSize) { return -1; }
      else { position = getPosition(); }
    }
    return data[--position] & 0xff;
  }
  
 

  public final boolean readBoolean() throws IOException
  {
    int data = read();
    if (data == -1) {
      throw new IOException("EOF");
    } else {
      return data != 0;
    }
  }

  public final byte readByte() throws IOException
  {
    int data = read();
    if (data == -1) {
      throw new IOException("EOF");
    }
    return (byte)data;
  }

  public final char readChar() throws IOException
  {
    // The high byte comes first, so bytes 0x04 0x10 give the char 0x0410.
    return (char)((readUnsignedByte() << 8) | readUnsignedByte());
  }

  public final void readFully(byte[] buf) throws IOException
  {
    // read(byte[]) is the inherited InputStream version, which pulls bytes through read() until
    // the array is full or the data ends; a shorter count means end of data.
    if (read(buf) < buf.length) {
      throw new IOException("EOF");
    }
  }

  public final void readFully(byte[] buf, int offset, int length) throws IOException
  {
    if (read(buf, offset, length) < length) {
      throw new IOException("EOF");
    }
  }

  public final int readInt() throws IOException
  {
    // Bytes 00 00 01 02 give 258.
    return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
  }

  public final long readLong() throws IOException
  {
    byte[] bytes = new byte[8];
    readFully(bytes);
    long value = 0;
    for (int i = 0; i < 8; i++) value = (value << 8) | (bytes[i] & 0xff);
    return value;
  }

  public final short readShort() throws IOException
  {
    return (short)((readUnsignedByte() << 8) | readUnsignedByte());
  }

  public final int readUnsignedByte() throws IOException
  {
    return readByte() & 0xff;
  }

  public final int readUnsignedShort() throws IOException
  {
    return readShort() & 0xffff;
  }

  public final float readFloat() throws IOException
  {
    return Float.intBitsToFloat(readInt());
  }

  public final double readDouble() throws IOException
  {
    return Double.longBitsToDouble(readLong());
  }

  public final String readLine()
  {
    // One byte is one character; the line ends at '\n', and null means nothing was left to read.
    StringBuffer line = new StringBuffer();
    int b = read();
    if (b == -1) { return null; }
    while (b != -1 && b != '\n')
    {
      if (b != '\r') { line.append((char)b); }
      b = read();
    }
    return line.toString();
  }

  public final int skipBytes(int n) throws IOException
  {
    // Uses the inherited InputStream.skip, which consumes bytes through this class's reads.
    return (int)skip(n);
  }

  public final String readUTF() throws IOException
  {
    // A two-byte big-endian length comes first, then that many bytes decoded with the standard
    // UTF-8 charset.
    int length = readUnsignedShort();
    byte[] data = new byte[length];
    readFully(data);
    return new String(data, 0, data.length, "UTF-8");
  }

  public static boolean seekBytes(final byte[] bytes)
  {
    
    // TODO: This manipulates the position pointer and should be rewritten to be more functional
    
    if (bytes == null) return false;
    int i = 0, k = 0;

    // The search starts one byte past the current position, so a match at the position itself is
    // skipped; on success position points to the first byte of the match, so repeated calls step
    // through successive matches.
    for (i = position + 1; i < data.length; i++)
    {
      k = 0;
      if (data[i] == bytes[0]) { for (int p = 0; ((p < bytes.length) && (i + p < data.length) && (data[i + p] == bytes[p])); p++) k++; }
      
      if (k == bytes.length)
      {
        position = i;
        break;
      }
    }
    // Without a match the position is left unchanged and false is returned.
    return k == bytes.length;
  }
}
