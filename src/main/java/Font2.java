/*
 * Draws text from a bitmap font image. The constructor lays the glyphs out left to right in widths
 * order and wraps to a new row of lineHeight when a glyph would pass the image edge; the entry
 * after the last glyph is the space width. drawText clips to one glyph cell and draws the whole
 * sheet shifted so that glyph lands at the pen position. measure and charWidth use the same rule:
 * a character outside the glyph range, or a space, advances by spaceWidth.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font2
{
  public Image sheet;
  public int imageId;
  public byte[] widths;
  public short[] offsetX;
  public short[] offsetY;
  public int firstChar;
  public int glyphCount;
  public int lineHeight;
  public int spaceWidth;

  public Font2()
  {
    super();
  }

  public Font2(int imageId, byte[] widths, byte lineHeight, int firstChar)
  {
    super();
    this.sheet = ResourceLoader.getCachedImage(imageId);
    this.imageId = imageId;
    this.widths = widths;
    this.firstChar = firstChar;
    // The last two widths entries are not glyphs: a 97-entry array gives 95 glyphs, and widths[95]
    // is the space width.
    this.glyphCount = widths.length - 2;
    this.lineHeight = lineHeight;
    int x = 0;
    int y = 0;
    this.offsetX = new short[this.glyphCount];
    this.offsetY = new short[this.glyphCount];
    int imgWidth = this.sheet.getWidth();

    for (int i = 0; i < this.glyphCount; ++i)
    {
      // Example: in a 100-pixel-wide image, x 96 with a 6-pixel glyph moves to x 0 one lineHeight
      // lower.
      if (x + widths[i] > imgWidth)
      {
        x = 0;
        y += lineHeight;
      }
      this.offsetX[i] = (short)x;
      this.offsetY[i] = (short)y;
      x += widths[i];
    }

    this.spaceWidth = widths[this.glyphCount];
  }

  public final void drawText(Graphics g, String text, int x, int y, int anchor)
  {
    // Uses the MIDP anchor bits. Without LEFT (4) the text is right-aligned, shifted by its full
    // width, or by half that width when HCENTER (1) is set.
    if ((anchor & 4) == 0)
    {
      int width = this.measure(text);
      if ((anchor & 1) != 0)
      {
        width >>= 1;
      }
      x -= width;
    }
    int length = text.length();

    for (int i = 0; i < length; ++i)
    {
      char ch = text.charAt(i);
      int index = ch - this.firstChar;
      if (index >= 0 && index < this.glyphCount && ch != 32)
      {
        g.setClip(x, y, this.widths[index], this.lineHeight);
        try
        {
          // Anchor 20 is TOP|LEFT, and the clip shows only this glyph's cell of the shifted sheet.
          g.drawImage(this.sheet, x - this.offsetX[index], y - this.offsetY[index], 20);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        x += this.widths[index];
      }
      else
      {
        x += this.spaceWidth;
      }
    }
    // Resets the clip to a fixed 240×260 area, replacing any clip the caller had set.
    g.setClip(0, 0, 240, 260);
  }

  public final int measure(String text)
  {
    int width = 0;
    int length = text.length();

    for (int i = 0; i < length; ++i)
    {
      char ch = text.charAt(i);
      int index = ch - this.firstChar;
      if (index >= 0 && index < this.glyphCount && ch != 32)
      {
        width += this.widths[index];
      }
      else
      {
        width += this.spaceWidth;
      }
    }

    return width;
  }

  public final int charWidth(char d)
  {
    int charWidth;
    if ((charWidth = (d - this.firstChar)) >= 0 && charWidth < this.glyphCount && d != 32)
    {
      charWidth = this.widths[charWidth];
    }
    else
    {
      charWidth = this.spaceWidth;
    }
    return charWidth;
  }

  public final void load()
  {
    if (this.sheet == null)
    {
      this.sheet = ResourceLoader.getCachedImage(this.imageId);
    }
  }

  public final void unload()
  {
    // Drops the image reference and releases it in the loader cache; load gets it back from the
    // cache.
    if (this.sheet != null)
    {
      this.sheet = null;
    }
    ResourceLoader.releaseImage(this.imageId);
  }
}
