/**
 * Offsets derived from ScreenSize; with width 240, leftOffset is (240 - 174) >> 1 = 33.
 */
interface LayoutConstants
{
  final int leftOffset = (ScreenSize.width - 174 >> 1);
  final int bottomOffset = (ScreenSize.height >> 1) + 126;
  final int rightEdge = ScreenSize.width - 20;
  final int centerOffset = (ScreenSize.height >> 1) + 40;
}
