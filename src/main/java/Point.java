/**
 * Holds a mutable integer 2D point and converts it between world and isometric screen coordinates.
 * toIso maps (x, y) to (x − y, (x + y) / 2), and fromIso reverses it, so (10, 4) becomes (6, 7)
 * and goes back to (10, 4). projectFrom applies toIso, flips y, adds 260 and offsets the result by
 * the origin point. The remaining methods copy, offset or convert values through FixedMath.
 */
public final class Point
{
  private int x;
  private int y;

  { // Initializer block
    x = 0;
    y = 0;
  }

  public final int getX()
  {
    return x;
  }

  public final void setX(int x)
  {
    this.x = x;
  }

  public final int getY()
  {
    return y;
  }

  public final void setY(int y)
  {
    this.y = y;
  }

  public final void set(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public final void copyFrom(Point point)
  {
    x = point.x;
    y = point.y;
  }

  public final void projectInto(Point proj, Point ref)
  {
    projectFrom(proj.x, proj.y, ref);
  }

  public final void projectFrom(int worldX, int worldY, Point origin)
  {
    x = worldX;
    y = worldY;
    toIso();
    // Flips y so larger world values end up higher on the screen before the fixed offset of 260 is
    // added.
    y = -y;
    y += 260;
    x += -origin.getX();
    y += origin.getY();
  }

  public static final int distanceSquared(int x, int y, Point point)
  {
    x -= point.x;
    y -= point.y;
    // Skips the square root, so callers compare against squared distances.
    return x * x + y * y;
  }

  public final void setOffsetFrom(Point base, int xOffset, int yOffset)
  {
    x = base.x + xOffset;
    y = base.y + yOffset;
  }

  public final void setProjectedOffset(Point base, int xOffset, int yOffset)
  {
    x = base.x;
    y = base.y;
    toIso();
    x += xOffset;
    y += yOffset;
  }

  public final void toIso()
  {
    int isoX = x - y;
    int isoY = (x + y) / 2;
    y = isoY;
    x = isoX;
  }

  public final void fromIso()
  {
    int newX = (x + 2 * y) / 2;
    int newY = (2 * y - x) / 2;
    x = newX;
    y = newY;
  }

  public final void translate(int dx, int dy)
  {
    x += dx;
    y += dy;
  }

  public final void setFromScreen(Point screen)
  {
    x = FixedMath.round(screen.x);
    y = FixedMath.round(screen.y);
  }

  public final void setToScreen(Point screen)
  {
    x = FixedMath.toFixed(screen.x);
    y = FixedMath.toFixed(screen.y);
  }

  public final String toString()
  {
    return new StringBuffer().append("(").append(x).append(", ").append(y).
      append(")").toString();
  }
}
