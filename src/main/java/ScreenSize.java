/**
 * Screen dimensions, 240 by 320, that the layout offsets are computed from.
 */
final class ScreenSize
{
  public static int width = 240;
  public static int height = 320;
}
