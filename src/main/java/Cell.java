import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cell
{
  public static final int[] isoX;
  public static final int[] isoY;
  public static SpriteSheet spr_wheel;
  public static SpriteSheet[] spr_dust;
  private static SpriteSheet spr_trace;
  public int x;
  public int baseHeight;
  public int y;
  public int z;
  public Point p = new Point();
  public Point screenPos;
  public int prevX;
  public boolean flag_a;
  public boolean flag_b;
  public int state;
  public int cellState;
  private RaceTrack owner;

  public static final void loadSprites()
  {
    spr_wheel = buildWheelSprite();
    spr_trace = buildTraceSprite();
    spr_dust = new SpriteSheet[9];
    for (int i = 0; i < spr_dust.length; ++i)
    {
      Image img = ResourceLoader.loadImage(new StringBuffer()
        .append("dust").append(i).toString());
      spr_dust[i] = new SpriteSheet(img, img.getWidth() / 8, img.getHeight());
    }
  }

  private static final SpriteSheet buildWheelSprite()
  {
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

  public Cell(RaceTrack track, int offset)
  {
    super();
    new Point();
    this.screenPos = new Point();
    new Point();
    this.state = 1;
    this.cellState = 1;
    this.owner = null;
    this.owner = track;
    this.state = offset;
  }

  public final void drawOverlay(Graphics g, int frame)
  {
    if (this.x == this.baseHeight)
    {
      spr_trace.drawFrame(g, 
        this.screenPos.getX() - spr_trace.getTileWidth() / 2, 
        this.screenPos.getY() - this.x - spr_trace.getTileHeight(), frame);
    }
  }

  public final void drawWheel(Graphics g, int gx, int gy, int frame)
  {
    if (frame > -1)
    {
      spr_wheel.drawFrame(g, gx, gy, frame);
    }
  }

  public final boolean placeAt(Point anchor, int angle, int lane)
  {
    int offset = angle;
    this.prevX = this.x;
    if (this.state == -1)
    {
      switch (lane)
      {
        case -1:
          this.p.setOffsetFrom(anchor, FixedMath.ceil(this.state * 11 * isoY[offset]), 
            FixedMath.ceil(this.state * 11 * isoX[offset]));
          break;
        case 0:
        case 3:
          this.p.setOffsetFrom(anchor, FixedMath.ceil(this.state * 11 * isoY[offset]) * 12 / 13, 
            FixedMath.ceil(this.state * 11 * isoX[offset]));
          break;
        case 1:
        case 2:
          this.p.setOffsetFrom(anchor, FixedMath.ceil(this.state * 11 * isoY[offset]) * 15 / 16, 
            FixedMath.ceil(this.state * 11 * isoX[offset]));
          break;
        default:
          break;
      }
    }
    else
    {
      this.p.setOffsetFrom(anchor, FixedMath.ceil(this.state * 11 * isoY[offset]), 
        FixedMath.ceil(this.state * 11 * isoX[offset]));
    }
    if ((this.p.getX() < 0) || (this.p.getY() < 0))
      return false;
    this.x = this.owner.getSurfaceHeight(this.p);
    this.z = this.owner.worldToColumn(this.p.getX());
    this.y = this.owner.worldToRow(this.p.getY());
    return true;
  }

  static
  {
    isoX = new int[24];
    isoY = new int[24];

    for (int i = 0; i < isoX.length; ++i)
    {
      isoX[i] = FixedMath.sin(FixedMath.toRadians(i * 15));
      isoY[i] = FixedMath.cos(FixedMath.toRadians(i * 15));
    }
  }
}
