/*
 * Fans each message out to every registered processor as a task on a fixed thread pool. Delayed
 * messages wait in a DelayQueue, and a background thread takes each one once its delay expires and
 * passes it to sendMessage. start must run before delayed messages are dispatched, and stop ends
 * both that thread and the pool.
 */
package tv.shout.simplemessagebus;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageBus {
    /**
     * Copy-on-write lets register and unregister run while a pool task iterates; adding the same
     * processor twice keeps one entry.
     */
    private Set<MessageProcessor> _processors = new CopyOnWriteArraySet<>();
    private BlockingQueue<DelayedMessage> _delayedMessageQueue = new DelayQueue<>();

    private final ExecutorService _threadPool = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors()
    );

    private boolean _delayedMessageConsumerThreadRunning;

    public void start() {
        _delayedMessageConsumerThreadRunning = true;
        // A Thread can be started only once, so calling start a second time throws
        // IllegalThreadStateException.
        _delayedMessageConsumerThread.start();
    }

    public void stop() {
        _delayedMessageConsumerThreadRunning = false;
        _delayedMessageConsumerThread.interrupt();
        // shutdown lets already queued tasks finish but rejects new ones, so later sendMessage
        // calls fail.
        _threadPool.shutdown();
    }

    public void register(MessageProcessor messageProcessor) {
        _processors.add(messageProcessor);
    }

    public void unregister(MessageProcessor messageProcessor) {
        _processors.remove(messageProcessor);
    }

    public void sendMessage(Message message) {
        // One task per message calls every processor in turn on the same pool thread.
        _threadPool.execute(() ->
                _processors
                .forEach(p -> p.handleMessage(message))
        );
    }

    public void sendDelayedMessage(DelayedMessage message) {
        try {
            // DelayQueue is unbounded, so put does not block.
            _delayedMessageQueue.put(message);
        } catch (InterruptedException e) {
        }
    }

    // Waits for delayed messages to expire and then dispatches them to the processors.
    private Thread _delayedMessageConsumerThread = new Thread(() -> {
        while(_delayedMessageConsumerThreadRunning) {
            try {
                // Blocks until the earliest message's delay has expired.
                Message m = _delayedMessageQueue.take();
                sendMessage(m);
            } catch (InterruptedException ex) {
                // Reached through stop's interrupt; messages still queued are never sent.
                _delayedMessageConsumerThreadRunning = false;
            }
        }
    });
}
