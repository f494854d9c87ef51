/*
 * Throttles signals to a target handler. postText stores the newest text and schedules message 0
 * on an internal handler, which then sends the target an empty message 0. The signal carries no
 * text, so the text can only be read through getPendingText.
 */
package net.ixletro.android.taskerm;

import android.os.Handler;
import android.os.Message;

// notifies the handler immediately if the last notification is older than the minimum interval,
// otherwise after a delay; a newer post replaces a pending one

public class DelayedTextSender
{
    /**
     * Static, so every instance shares one throttle clock. It starts at 0, so the first post ever
     * made goes out at once.
     */
    private static long lastSendTime;

    private long delayMs;
    private long minIntervalMs;
    private Handler handler = null;
    private String pendingText = null;
    private String text;

    private final Handler sender = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // The timestamp is taken when the signal is actually delivered, not when it was
            // posted, so a delayed send also resets the interval.
            handler.sendEmptyMessage(0);
            DelayedTextSender.lastSendTime = System.currentTimeMillis();
        }
    };

    public DelayedTextSender(final Handler handler, final long delayMs, final long minIntervalMs)
    {
        this.handler = handler;
        this.delayMs = delayMs;
        this.minIntervalMs = minIntervalMs;
    }

    public void setText(final String text)
    {
        this.text = text;
    }

    public String getPendingText()
    {
        return pendingText;
    }

    public String getText()
    {
        return this.text;
    }

    public void postText(final String newText)
    {
        // Drops any queued signal, so only the latest post produces a notification.
        sender.removeMessages(0);
        pendingText = newText;

        // Example: with minIntervalMs 500, a send 600 ms ago fires now, but a send 200 ms ago
        // makes this post wait delayMs.
        if (System.currentTimeMillis() - DelayedTextSender.lastSendTime > minIntervalMs)
        {
            sender.sendEmptyMessage(0);
        }
        else
        {
            sender.sendEmptyMessageDelayed(0, delayMs);
        }
    }

}
