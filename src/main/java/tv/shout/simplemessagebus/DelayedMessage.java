/*
 * A message that a DelayQueue holds back until a send time has passed; that time is fixed when the
 * message is built, as the current clock plus the delay.
 */
package tv.shout.simplemessagebus;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedMessage extends Message implements Delayed {
    private final long _sendAt;

    public DelayedMessage(String type, Object payload, long delayMs) {
        super(type, payload);
        // Absolute epoch milliseconds, e.g. clock 1000 plus delayMs 500 gives 1500.
        _sendAt = System.currentTimeMillis() + delayMs;
    }

    @Override
    public int compareTo(Delayed o) {
        // Earliest send time sorts first; the argument must be a DelayedMessage or the cast
        // throws.
        if (_sendAt < ((DelayedMessage)o)._sendAt) {
            return -1;
        }
        if (_sendAt > ((DelayedMessage)o)._sendAt) {
            return 1;
        }
        return 0;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Zero or negative once the send time is reached, which lets DelayQueue release it.
        long diff = _sendAt - System.currentTimeMillis();
        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }
}
