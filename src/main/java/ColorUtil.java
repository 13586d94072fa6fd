public class ColorUtil
{
  int red;
  int green;
  int blue;

  ColorUtil(AccelSensor sensor, int r, int g, int b)
  {
    red = r;
    green = g;
    blue = b;
  }
  public ColorUtil()
  {
  }

  /**
   * Extracts one 8-bit channel from a packed ARGB int. Any other letter returns the input
   * unchanged.
   */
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
