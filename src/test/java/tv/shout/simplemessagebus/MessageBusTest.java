/*
 * Drives MessageBus through Recorder processors: each test registers recorders, sends plain or
 * delayed messages, then polls a recorder's queue with a timeout to check which messages arrived,
 * in what order and when. Assertions wait through poll timeouts rather than assuming delivery has
 * finished when a send returns. The bus is stopped after every test.
 */
package tv.shout.simplemessagebus;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class MessageBusTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own bus.
     */
    private final MessageBus _bus = new MessageBus();

    /**
     * Message does not override equals or hashCode, so _receivedAt is keyed by message identity.
     * The concurrent collections let the test thread read what handleMessage writes.
     */
    private static class Recorder implements MessageProcessor {
        private final BlockingQueue<Message> _received = new LinkedBlockingQueue<>();
        private final Map<Message, Long> _receivedAt = new ConcurrentHashMap<>();

        @Override
        public void init(Object context) {
        }

        @Override
        public void handleMessage(Message message) {
            // Stamped before enqueueing, so once next() returns a message, its time is already in
            // _receivedAt.
            _receivedAt.put(message, System.currentTimeMillis());
            _received.add(message);
        }

        /**
         * Returns null if nothing arrives within timeoutMs, which the tests read as no delivery.
         */
        Message next(long timeoutMs) throws InterruptedException {
            return _received.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    @After
    public void stopBus() {
        // Also runs for tests that never call start.
        _bus.stop();
    }

    @Test
    public void sendMessageReachesEveryRegisteredProcessor() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        _bus.register(first);
        _bus.register(second);
        Message message = new Message("greeting", "hello");
        _bus.sendMessage(message);
        assertSame(message, first.next(5000));
        assertSame(message, second.next(5000));
    }

    @Test
    public void unregisteredProcessorGetsNoMoreMessages() throws Exception {
        Recorder gone = new Recorder();
        Recorder kept = new Recorder();
        _bus.register(gone);
        _bus.register(kept);
        _bus.unregister(gone);
        Message message = new Message("greeting", "hello");
        _bus.sendMessage(message);
        assertSame(message, kept.next(5000));
        // A null after 300 ms is taken as never delivered.
        assertNull(gone.next(300));
    }

    @Test
    public void registeringDuringDispatchStillReachesEveryProcessor() throws Exception {
        Recorder kept = new Recorder();
        MessageProcessor registering = new Recorder() {
            @Override
            public void handleMessage(Message message) {
                // Adds a processor while this message is being delivered; the test passes only if
                // kept is still reached.
                _bus.register(new Recorder());
            }

            @Override
            public int hashCode() {
                return 0; // dispatched before kept
            }
        };
        _bus.register(registering);
        _bus.register(kept);
        Message message = new Message("greeting", "hello");
        _bus.sendMessage(message);
        assertSame(message, kept.next(5000));
    }

    @Test
    public void delayedMessagesArriveEarliestDueFirstAndNotBefore() throws Exception {
        Recorder recorder = new Recorder();
        _bus.register(recorder);
        _bus.start();
        long sentAt = System.currentTimeMillis();
        DelayedMessage later = new DelayedMessage("later", null, 1000);
        DelayedMessage sooner = new DelayedMessage("sooner", null, 500);
        // A negative delay makes the message already due, so it should arrive first.
        DelayedMessage overdue = new DelayedMessage("overdue", null, -1000);
        _bus.sendDelayedMessage(later);
        _bus.sendDelayedMessage(sooner);
        // Sent in the reverse of the expected arrival order, so the order seen proves sorting by
        // due time, not by send order.
        _bus.sendDelayedMessage(overdue);
        assertSame(overdue, recorder.next(5000));
        assertSame(sooner, recorder.next(5000));
        assertSame(later, recorder.next(5000));
        // sentAt is taken before sending, so if sentAt is 10000, sooner is due no earlier than
        // 10500.
        assertTrue(recorder._receivedAt.get(sooner) >= sentAt + 500);
        assertTrue(recorder._receivedAt.get(later) >= sentAt + 1000);
    }

    @Test
    public void stopDropsWaitingDelayedMessagesAndEndsThePool() throws Exception {
        Recorder recorder = new Recorder();
        _bus.register(recorder);
        _bus.start();
        _bus.sendDelayedMessage(new DelayedMessage("dropped", null, 200));
        _bus.stop();
        // The 200 ms message was still waiting at stop; nothing arriving within 1000 ms shows it
        // was dropped.
        assertNull(recorder.next(1000));
        try {
            _bus.sendMessage(new Message("late", null));
            // Reached only if sendMessage did not throw; the expected RejectedExecutionException
            // ends the test successfully.
            throw new AssertionError("the pool still takes messages after stop");
        } catch (RejectedExecutionException expected) {
        }
    }
}
