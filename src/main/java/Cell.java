/*
 * Models one wheel contact point of a RaceTrack. placeAt offsets the point from an anchor by 11
 * units along an angle, using sine and cosine tables in 15-degree steps, then asks the owning
 * track for the ground height, column and row at that spot. The shared static sprites draw the
 * wheel, its trace mark and the dust, with frames chosen by callers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cell
{
  /**
   * 24 fixed-point entries, where index i is i × 15 degrees, so an angle index must stay in 0..23.
   */
  public static final int[] sinTable;
  public static final int[] cosTable;
  public static SpriteSheet wheelSprite;
  public static SpriteSheet[] dustSprites;
  private static SpriteSheet spr_trace;
  public int ground;
  public int phase;
  public int row;
  public int column;
  public Point position = new Point();
  public Point basePosition;
  public int prevGround;
  public boolean jump;
  public boolean lighting;
  public int side;
  public int adjustPhase;
  private RaceTrack owner;

  public static final void loadSprites()
  {
    wheelSprite = buildWheelSprite();
    spr_trace = buildTraceSprite();
    // Loads nine sheets, "dust0" to "dust8", each split into 8 equal frames across.
    dustSprites = new SpriteSheet[9];
    for (int i = 0; i < dustSprites.length; ++i)
    {
      Image img = ResourceLoader.loadImage(new StringBuffer()
        .append("dust").append(i).toString());
      dustSprites[i] = new SpriteSheet(img, img.getWidth() / 8, img.getHeight());
    }
  }

  private static final SpriteSheet buildWheelSprite()
  {
    // The rows of wheel.bin give the source x, y, width and height of each frame. The offsets
    // anchor each frame at its bottom centre, so width 10 and height 6 give (-5, -6).
    int[][] data = ResourceLoader.loadIntGrid("wheel.bin");
    int[] sx = data[0]; int[] sy = data[1]; int[] sw = data[2]; int[] sh = data[3];
    int[] ox = new int[sx.length]; int[] oy = new int[sx.length];
    for (int i = 0; i < sx.length; ++i)
    {
      ox[i] = -sw[i] / 2;
      oy[i] = -sh[i];
    }
    Image img = ResourceLoader.loadImage("wheel");
    return new SpriteSheet(img, ox.length, ox, oy, sx, sy, sw, sh);
  }

  private static final SpriteSheet buildTraceSprite()
  {
    // Fixed frame rectangles on the trace image; the offsets stay zero, so frames draw from their
    // top-left corner.
    int[] sx = {
      8, 0, 12, 4, 7, 0
    };
    int[] sy = {
      0, 5, 0, 0, 5, 0
    };
    int[] sw = {
      4, 7, 4, 4, 7, 4
    };
    int[] sh = {
      5, 3, 5, 5, 3, 5
    };
    int[] ox = new int[sx.length]; int[] oy = new int[sx.length];
    Image img = ResourceLoader.loadImage("trace");
    return new SpriteSheet(img, ox.length, ox, oy, sx, sy, sw, sh);
  }

  public Cell(RaceTrack track, int side)
  {
    super();
    this.basePosition = new Point();
    this.side = 1;
    this.adjustPhase = 1;
    this.owner = null;
    this.owner = track;
    this.side = side;
  }

  public final void drawOverlay(Graphics g, int frame)
  {
    // The trace is drawn only while ground equals phase.
    if (this.ground == this.phase)
    {
      spr_trace.drawFrame(g, 
        this.basePosition.getX() - spr_trace.getTileWidth() / 2, 
        this.basePosition.getY() - this.ground - spr_trace.getTileHeight(), frame);
    }
  }

  public final void drawWheel(Graphics g, int gx, int gy, int frame)
  {
    if (frame > -1)
    {
      wheelSprite.drawFrame(g, gx, gy, frame);
    }
  }

  public final boolean placeAt(Point anchor, int angle, int wheelState)
  {
    // Saved before ground is recomputed, so callers can compare the old and new heights; it is
    // overwritten even when placement fails.
    this.prevGround = this.ground;
    if (this.side == -1)
    {
      // Only side -1 narrows the x offset by wheelState, and y is never scaled. Java division
      // truncates, so a rounded x of -11 becomes -132/13 = -10 or -165/16 = -10. Any other
      // wheelState leaves the position as it was.
      switch (wheelState)
      {
        case -1:
          this.position.setOffsetFrom(anchor, FixedMath.round(this.side * 11 * cosTable[angle]), 
            FixedMath.round(this.side * 11 * sinTable[angle]));
          break;
        case 0:
        case 3:
          this.position.setOffsetFrom(anchor, FixedMath.round(this.side * 11 * cosTable[angle]) * 12 / 13, 
            FixedMath.round(this.side * 11 * sinTable[angle]));
          break;
        case 1:
        case 2:
          this.position.setOffsetFrom(anchor, FixedMath.round(this.side * 11 * cosTable[angle]) * 15 / 16, 
            FixedMath.round(this.side * 11 * sinTable[angle]));
          break;
        default:
          break;
      }
    }
    else
    {
      this.position.setOffsetFrom(anchor, FixedMath.round(this.side * 11 * cosTable[angle]), 
        FixedMath.round(this.side * 11 * sinTable[angle]));
    }
    // A negative coordinate returns false before the track lookup, so ground, column and row keep
    // their old values.
    if ((this.position.getX() < 0) || (this.position.getY() < 0))
      return false;
    this.ground = this.owner.getSurfaceHeight(this.position);
    this.column = this.owner.worldToColumn(this.position.getX());
    this.row = this.owner.worldToRow(this.position.getY());
    return true;
  }

  static
  {
    sinTable = new int[24];
    cosTable = new int[24];

    for (int i = 0; i < sinTable.length; ++i)
    {
      sinTable[i] = FixedMath.sin(FixedMath.toRadians(i * 15));
      cosTable[i] = FixedMath.cos(FixedMath.toRadians(i * 15));
    }
  }
}
