/**
 * Highest valid index below Limits.count; a count of zero gives -1.
 */
interface ScreenLimits
{
  final int lastIndex = Limits.count - 1;
}
