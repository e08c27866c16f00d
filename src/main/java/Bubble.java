/*
 * Manages one power-up balloon that sits on a grid cell, is picked up by a Rider, flies to a
 * shared screen target and then applies a timed effect to a rider. The constructor picks a type
 * from the first unlockedTypes entries of typeOrder, and every fifth spawn prefers a type not yet
 * used since resetSpawns. draw projects an unclaimed balloon onto the screen; once claimed, update
 * moves it toward targetX/targetY and marks it dead on arrival. activate then applies the effect
 * and sets a cooldown; draw counts the cooldown down and update calls reset at zero, which undoes
 * the effect and frees the owner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bubble
{
  private static int unlockedTypes = RecordStorage.getBubbleTypes();
  /**
   * Indexed by type: sticky types start on frame 2 instead of 0, and when dead they are not fired
   * through their owner by update.
   */
  private static final boolean[] stickyTypes = {
    true, true, true, true, false, false, false, true, true, true, true
  };
  /**
   * Types 7 to 10; the type 3 reroll in applyEffect skips them.
   */
  private static final boolean[] bonusTypes = {
    false, false, false, false, false, false, false, true, true, true, true
  };
  /**
   * Unlock order: only the first unlockedTypes entries can spawn, so with 3 unlocked the possible
   * types are 0, 7 and 1.
   */
  public static final int[] typeOrder = {
    0, 7, 1, 4, 8, 6, 3, 9, 5, 10, 2
  };
  /**
   * Types unlocked by each track in turn; typesBefore(3) sums 1 + 1 + 2 = 4.
   */
  public static final int[] newTypesPerTrack = {
    1, 1, 2, 1, 1, 1, 1, 1, 1, 1
  };
  public static final String[] bonusNames = ResourceLoader.readStrings("bonuses.bin");
  /**
   * Counts constructions since resetSpawns; spawns 0, 5, 10 and so on prefer an unused type.
   */
  private static int spawnCount = 0;
  private static SpriteSheet logoSprite;
  private static SpriteSheet balloonSprite;
  private static Point scratchPoint = new Point();
  private Rider owner = null;
  private int row;
  private int col;
  private int screenX;
  private int screenY;
  /**
   * Static, so every balloon in flight heads to the same point set by setTarget.
   */
  private static int targetX;
  private static int targetY;
  private int type;
  private boolean idle = true;
  /**
   * Set to 100 by activate, decremented once per draw, and update calls reset whenever it is
   * exactly 0.
   */
  private int cooldown;
  private boolean active;
  private boolean attached;
  private int frame = 0;
  private boolean alive = true;
  /**
   * Swings between 0 and -4: with a step of -1 it goes down to -4, the step flips to +1, and it
   * climbs back to 0, where it flips again.
   */
  private int bobOffset;
  private int bobStep = -1;
  private static SpriteSheet shadowSprite;
  private boolean arrived = false;
  private boolean chained = false;
  private static boolean[] usedTypes;

  public final boolean isBonus()
  {
    return bonusTypes[type];
  }

  public static final int typesBefore(int index)
  {
    int sum = 0;
    for (int i = 0; i < index; i++)
      sum += newTypesPerTrack[i];
    return sum;
  }

  public static final void setUnlockedTypes(int count)
  {
    // Capped at 11, the length of typeOrder, then saved so the unlock persists.
    unlockedTypes = ResourceLoader.min(count, 11);
    RecordStorage.setBubbleTypes(unlockedTypes);
  }

  public static final void setTarget(int x, int y)
  {
    targetX = x;
    targetY = y;
  }

  public Bubble(int row, int col)
  {
    this.row = row;
    this.col = col;
    int count;
    // A count of zero becomes 1, so nextRandom always gets a bound of at least 1.
    if ((count = unlockedTypes) == 0)
      count = 1;
    int index = ResourceLoader.nextRandom(count);
    this.type = typeOrder[index];
    // Scans the eligible types in unlock order and takes the first unused one; if all are used,
    // the random pick stands.
    if (spawnCount % 5 == 0)
    {
      for (int i = 0; i < count; i++)
      {
        if (!usedTypes[typeOrder[i]])
        {
          this.type = typeOrder[i];
          break;
        }
      }
    }
    usedTypes[this.type] = true;
    if (stickyTypes[this.type])
      this.frame = 2;
    else
      this.frame = 0;
    spawnCount++;
  }

  public final int getType()
  {
    return type;
  }

  public final boolean isActive()
  {
    return active;
  }

  public final boolean isAt(int rowIndex, int colIndex)
  {
    if ((row == rowIndex) && (col == colIndex))
      return true;
    return false;
  }

  public final void draw(Graphics g, Point point)
  {
    // The cooldown runs in draws, not updates, so the effect lasts 100 drawn frames.
    if (cooldown >= 0)
      cooldown--;
    if (active)
    {
      if (attached)
      {
        if (alive)
        {
          balloonSprite.drawFrame(g, screenX - (balloonSprite.getTileWidth() >> 1), 
            screenY - (balloonSprite.getTileHeight() >> 1), frame);
          return;
        }
        else if ((idle) || (cooldown % 2 == 0))
        {
          logoSprite.drawFrame(g, screenX - (logoSprite.getTileWidth() >> 1), 
            screenY - logoSprite.getTileHeight() + 10, type);
          return;
        }
      }
    }
    else
    {
      // Cells are 32 units; the screen position is stored so a later flight starts from where the
      // balloon was last drawn.
      scratchPoint.projectFrom(col * 32 - 16, row * 32 + 16, point);
      screenX = scratchPoint.getX() + 32;
      screenY = scratchPoint.getY() + 32 - (shadowSprite.getTileHeight() >> 1);
      shadowSprite.drawFrame(g, screenX - (shadowSprite.getTileHeight() >> 1), screenY, 
        (bobOffset < -1 ? 1 : 0));
      balloonSprite.drawFrame(g, screenX - (shadowSprite.getTileHeight() >> 1), 
        screenY + bobOffset - balloonSprite.getTileHeight(), frame);
    }
  }

  public final void attach(boolean isAttached, Rider rider)
  {
    // The rider must be non-null, because setBubble is called on it. When isAttached is false, the
    // next update marks the balloon dead without any flight.
    active = true;
    owner = rider;
    attached = isAttached;
    owner.setBubble(this);
  }

  public final void update()
  {
    // Reset also fires at the default value 0 before the first draw has decremented it; with no
    // owner it only restores the idle state.
    if (cooldown == 0)
      reset();
    bobOffset += bobStep;
    if ((bobOffset == -4) || (bobOffset == 0))
      bobStep *= -1;
    if ((active) && (attached) && (alive))
    {
      // Arrival seen on the previous update kills the balloon now, so it is drawn at the target
      // for one more frame.
      if (arrived)
      {
        alive = false;
        arrived = false;
      }
      else
      {
        // Starts as arrived, and any axis that is still short after a 6-pixel step clears it.
        // Example: x 96, target 90 gives 90, which is not below 90, so arrived is cleared; the
        // next update finds the axes equal and keeps it.
        arrived = true;
        if (screenX > targetX)
        {
          screenX -= 6;
          if (screenX < targetX)
            screenX = targetX;
          else
            arrived = false;
        }
        else if (screenX < targetX)
        {
          screenX += 6;
          if (screenX > targetX)
            screenX = targetX;
          else
            arrived = false;
        }
        if (screenY > targetY)
        {
          screenY -= 6;
          if (screenY < targetY)
            screenY = targetY;
          else
            arrived = false;
        }
        else if (screenY < targetY)
        {
          screenY += 6;
          if (screenY > targetY)
            screenY = targetY;
          else
            arrived = false;
        }
        // Advances the balloon frame once it reaches the target.
        if (arrived)
          frame++;
      }
    }
    if (alive)
    {
      if ((active) && (!attached))
        alive = false;
      return;
    }
    else
    {
      // Only a dead, still idle, non-sticky balloon with an owner asks that owner to fire it.
      if ((stickyTypes[type]) || (!idle) || (owner == null))
        return;
      owner.fireBubble();
    }
  }

  public final void reset()
  {
    // The effect is undone before the state is cleared, because applyEffect needs the current type
    // and owner.
    applyEffect(owner, false);
    idle = true;
    active = false;
    attached = false;
    alive = true;
    if (!stickyTypes[type])
      frame = 0;
    else
      frame = 2;
    if (owner != null)
    {
      owner.clearBubble();
      owner = null;
    }
  }

  private final void applyEffect(Rider rider, boolean apply)
  {
    if (rider == null)
      return;
    switch (type)
    {
      case 0:
        rider.setRamming(apply);
        break;
      case 1:
        rider.setBoosted(apply);
        break;
      case 2:
        if (apply)
        {
          // The score goes to the owner even when the cow lands on another rider.
          owner.addScore(1000);
          rider.showCow();
        }
        break;
      case 3:
        if (apply)
        {
          // Rerolls among the unlocked non-bonus types other than 3, and a cow goes to the rider's
          // target. The chained flag makes the later undo reverse the rerolled effect and then
          // restore type 3.
          chained = true;
          while ((type == 3) || (bonusTypes[type]))
            type = typeOrder[ResourceLoader.nextRandom(unlockedTypes)];
          if (type == 2)
            applyEffect(rider.getTarget(), apply);
          else
            applyEffect(rider, apply);
        }
        break;
      case 4:
        rider.setSlowed(apply);
        break;
      case 5:
        if (apply)
          rider.jump();
        break;
      case 6:
        rider.setReversed(apply);
        break;
      case 7:
        if (apply)
          rider.startTrick(1);
        break;
      case 8:
        if (apply)
          rider.startTrick(0);
        break;
      case 9:
        if (apply)
          rider.startTrick(3);
        break;
      case 10:
        if (apply)
          rider.startTrick(2);
        break;
    }
    if ((!apply) && (chained))
    {
      chained = false;
      type = 3;
    }
  }

  public final void activate(Rider rider)
  {
    // Works only once the balloon is dead and still idle, which means it has finished its flight
    // and has not been used yet.
    if ((alive) || (!idle))
      return;
    idle = false;
    cooldown = 100;
    // A cow is applied to the given rider; any other type goes to the owner.
    if ((rider != null) && (type == 2))
    {
      applyEffect(rider, true);
      return;
    }
    else
    {
      applyEffect(owner, true);
      return;
    }
  }

  public static final void resetSpawns()
  {
    spawnCount = 0;
    for (int i = 0; i < 11; i++)
      usedTypes[i] = false;
  }

  public static final SpriteSheet getLogoSprite()
  {
    return logoSprite;
  }

  public final boolean isCow()
  {
    if (type == 2)
      return true;
    else
      return false;
  }

  static
  {
    Image logoImage = ResourceLoader.loadImage("logos");
    // The logo sheet holds 11 frames, one per type, which draw selects by type. The balloon sheet
    // is split into 2×2 tiles and the shadow into 2 frames, picked by bob depth.
    logoSprite = new SpriteSheet(logoImage, logoImage.getWidth() / 11, logoImage.getHeight());
    Image balloonImage = ResourceLoader.loadImage("balon");
    balloonSprite = new SpriteSheet(balloonImage, balloonImage.getWidth() >> 1, balloonImage.getHeight() >> 1);
    Image shadowImage = ResourceLoader.loadImage("baloon_shadow");
    shadowSprite = new SpriteSheet(shadowImage, shadowImage.getWidth() >> 1, shadowImage.getHeight());
    // Allocated here, before any Bubble can be built, because the constructor writes to it.
    usedTypes = new boolean[11];
  }
}
