package tv.shout.simplemessagebus;

/**
 * Callback the bus invokes on a pool thread for each dispatched message.
 */
public interface MessageProcessor {
    void init(Object context);
    void handleMessage(Message message);
}
