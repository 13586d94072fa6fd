/**
 * Holds three ints set by the package constructor. channel extracts alpha, red, green or blue from
 * an ARGB int, e.g. red of 0xFF336699 is 0x33; any other letter returns the input unchanged.
 */
public class ColorUtil
{
  // An instance holds one accelerometer sample that AccelSensor records.
  int x;
  int y;
  int z;

  ColorUtil(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  public ColorUtil()
  {
  }

  public static int channel(int argb, char channel)
  {
    if (channel == 'a')
    {
      return argb >>> 24;
    }
    else if (channel == 'r')
    {
      return (argb >> 16) & 255;
    }
    else if (channel == 'g')
    {
      return (argb >> 8) & 255;
    }
    else if (channel == 'b')
    {
      return argb & 255;
    }

    return argb;
  }
}
