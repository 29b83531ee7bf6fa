/**
 * Counts down a static remaining time on a background thread, subtracting wall-clock time about
 * every half second and calling Game.handler.onTimeout once it drops below zero; each start call
 * replaces the running countdown.
 */
public class CountdownThread
        implements Runnable
{
    static long  remainingMillis;
    static long  lastTickMillis;
    static CountdownThread current = null;
    static Thread          thread = null;

    public static void start(long durationMillis)
    {
        current = new CountdownThread();
        remainingMillis = durationMillis;
        // Both branches start the countdown thread, but only threaded mode keeps it in thread.
        if (Config.threaded)
        {
            thread = new Thread(current);
            thread.start();
        }
        else
        {
            new Thread(current).start();
        }
    }

    public void run()
    {
        int i = 1;
        // A countdown that start has since replaced ends at its next tick.
        while ((i != 0) && (current == this))
        {
            long now = System.currentTimeMillis();
            // Ticks at 10000 and 10500 give elapsed 500, so remaining 3000 becomes 2500.
            int elapsed = (int)(now - lastTickMillis);
            lastTickMillis = now;
            // Ticks outside [0, 2000) ms are treated as clock jumps and not counted
            if ((elapsed < 2000) && (elapsed >= 0))
            {
                remainingMillis -= elapsed;
                // While GloftSOUN.looping is set, an expired countdown keeps ticking instead of
                // firing.
                if ((remainingMillis < 0L) && (!GloftSOUN.looping))
                {
                    i = 0;
                    Game.handler.onTimeout();
                }
                else
                {
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch (Exception e) {}
                }
            }
        }
        if (current == this)
        {
            current = null;
        }
    }
}
