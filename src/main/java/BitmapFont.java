import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

  private Image fontImage;
  private short[] glyphOffsetX;
  private short[] glyphOffsetY;
  private byte[] glyphWidths;
  private InputStream dataStream;
  private byte lineHeight;

  private int textColor;
  private int transparentColor;

  /**
   * Little-endian. For example, bytes 01 02 03 04 give 0x04030201.
   */
  private int readInt() throws IOException
  {
    return (dataStream.read() & 255) | ((dataStream.read() & 255) << 8) | ((dataStream.read() & 255) | ((dataStream.read() & 255) << 8)) << 16;
  }

  private byte readByte() throws IOException
  {
    return (byte)dataStream.read();
  }

  // loads a font file
  public BitmapFont(String filename)
  {
    fontImage = null;
    glyphOffsetX = null;
    glyphOffsetY = null;
    glyphWidths = null;

    try
    {
      try
      {
        glyphOffsetX = new short[256];
        glyphOffsetY = new short[256];
        glyphWidths = new byte[256];

        // open the file
        dataStream = this.getClass().getResourceAsStream(filename);

        // check the header converted bitmap fonts should start with 0x3401
        if (((dataStream.read() & 255) | ((dataStream.read() & 255) << 8)) != 0x3401)
        {
          dataStream.close();
          throw new Exception();
        }

        // skip 4 bytes
        readInt();

        // get image dimensions
        lineHeight = readByte();
        readByte();

        // get text color
        textColor = readInt();
        transparentColor = readInt();

        short currentOffsetX = 0, currentOffsetY = 0;
        int i;
        // Codes below 32 get width 0, so drawText skips them.
        for (i = 0; i < 32; i++)
        {
          glyphOffsetX[i] = 0;
          glyphOffsetY[i] = 0;
          glyphWidths[i] = 0;
        }
        // One width byte per code 32..255. Glyphs sit side by side in atlas rows that are each
        // lineHeight tall.
        for (i = 32; i < 256; i++)
        {
          byte glyphWidth = readByte();

          if (currentOffsetX + glyphWidth > 200)
          { // wrap to the next row past 200 pixels
            currentOffsetX = 0;
            currentOffsetY += lineHeight;
          }

          glyphOffsetX[i] = currentOffsetX;
          glyphOffsetY[i] = currentOffsetY;
          glyphWidths[i] = glyphWidth;

          currentOffsetX += glyphWidth;
        }

        // make a byte array to read the PNG into
        byte imageByte[] = new byte[readInt()];

        // perform the read
        new DataInputStream(dataStream).readFully(imageByte, 0, imageByte.length);

        // make sure you close the DataStream!
        dataStream.close();

        // create the image
        fontImage = Image.createImage(imageByte, 0, imageByte.length);

        // recolor the new image
        transparentColor = recolorImage(0x00000000, transparentColor);
      }
      catch (OutOfMemoryError ome)
      {
        throw new Exception();
      }
      catch (Exception e)
      {
        throw new Exception();
      }
    }
    catch (Throwable t)
    {
      // Any failure, including running out of memory, leaves the constructor as an unchecked
      // throw.
      throw rethrow(t);
    }
  }

  // changes text color
  public final void setColor(int textColor)
  {
    // Alpha is forced opaque. The stored colour comes back without alpha, and recolorImage adds it
    // again for the next match.
    this.textColor = recolorImage(0xff000000 | textColor, this.textColor);
  }

  private int recolorImage(int newColor, int oldColor)
  {
    oldColor |= 0xff000000;

    final int width = fontImage.getWidth();
    final int height = fontImage.getHeight();
    final int size = width * height;
    final int[] pixelBuffer = new int[size];

    fontImage.getRGB(pixelBuffer, 0, width, 0, 0, width, height);

    for (int i = 0; i < size; i++)
    {
      if (pixelBuffer[i] == oldColor) pixelBuffer[i] = newColor;
    }
    fontImage = Image.createRGBImage(pixelBuffer, width, height, true);
    return newColor - 0xff000000;
  }

  // draws some text
  public final void drawText(final Graphics g, int x, final int y, final String text)
  {
    int i;
    char temp;

    // Each glyph is drawn by clipping the whole atlas, so the caller's clip is saved and restored.
    int[] oldClip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};

    for (i = 0; i < text.length(); i++)
    {
      temp = text.charAt(i);
      char c = (temp == 'Ё') ? (char)0xA8 : // transform the Russian "YO" into the one in our driver, and do the same for lower case
          ((temp == 'ё') ? (char)0xB8 : temp);
      // Maps the Cyrillic block into the font's single-byte range. For example, 0x0410 minus
      // 0x0350 gives 0xC0, and 0x044F gives 0xFF. A character still past 0xFF has no glyph and is
      // skipped.
      if (c > 0x0400) { c -= 0x0350; }
      if (c < 256 && glyphWidths[c] != 0)
      {
        // check if in horizontal range
        if (x + glyphWidths[c] >= 0)
        {
          // draw this character
          g.setClip(x, y, glyphWidths[c], lineHeight);
          g.drawImage(fontImage, x - glyphOffsetX[c], y - glyphOffsetY[c], Graphics.LEFT | Graphics.TOP);
        }
        x += glyphWidths[c];
      }
    }
    g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
  }

  // calculates the width of this string
  public final int getTextWidth(final String text)
  {
    int i, textWidth = 0;
    char c;

    for (i = 0; i < text.length(); i++)
    {
      char temp = text.charAt(i);
      c = (temp == 'Ё') ? (char)0xA8 : // transform the Russian "YO" into the one in our driver, and do the same for lower case
          ((temp == 'ё') ? (char)0xB8 : temp);

      // The same mapping as in drawText; a character with no glyph adds nothing.
      if (c > 0x0400) { c -= 0x0350; }
      if (c < 256)
        textWidth += glyphWidths[c];
    }
    return textWidth;
  }

  // get line height
  public final int getLineHeight()
  {
    return lineHeight;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
