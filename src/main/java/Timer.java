/**
 * Holds a label with either a score or a time in minutes, seconds and centiseconds. toString
 * prints the label, then "...", then the score when it is above zero, or otherwise the time as
 * zero-padded MM:SS:CC; minutes 1, seconds 5, centis 7 and score 0 give "a...01:05:07".
 */
public final class Timer
{
  private String label;
  private int seconds;
  private int centis;
  private int minutes;
  private int score;

  public final int getCentis()
  {
    return centis;
  }

  public final void setCentis(int centis)
  {
    this.centis = centis;
  }

  public final int getMinutes()
  {
    return minutes;
  }

  public final void setMinutes(int minutes)
  {
    this.minutes = minutes;
  }

  public final String getLabel()
  {
    return label;
  }

  public final void setLabel(String label)
  {
    this.label = label;
  }

  public final int getScore()
  {
    return score;
  }

  public final void setScore(int score)
  {
    this.score = score;
  }

  public final int getSeconds()
  {
    return seconds;
  }

  public final void setSeconds(int seconds)
  {
    this.seconds = seconds;
  }

  public final String toString()
  {
    StringBuffer buffer = new StringBuffer(label).append("...");
    if (score > 0)
    {
      buffer.append(score);
    }
    else
    {
      if (minutes < 10)
        buffer.append("0");
      buffer.append(minutes).append(":");
      if (seconds < 10)
        buffer.append("0");
      buffer.append(seconds).append(":");
      if (centis < 10)
        buffer.append("0");
      buffer.append(centis);
    }
    return buffer.toString();
  }

  { // Initializer block
    // By default a positive score of 100 is set, so toString prints "a...100" until the score is
    // set to 0 or below.
    label = "a";
    seconds = 59;
    centis = 99;
    minutes = 99;
    score = 100;
  }
}
