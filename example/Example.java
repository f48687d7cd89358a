/*
 * Registers one processor that prints each message's type and payload, starts the bus, then sends
 * one immediate and two delayed messages.
 */
import tv.shout.simplemessagebus.DelayedMessage;
import tv.shout.simplemessagebus.Message;
import tv.shout.simplemessagebus.MessageBus;
import tv.shout.simplemessagebus.MessageProcessor;

public class Example {
    public static void main(String[] args) throws InterruptedException {
        MessageBus bus = new MessageBus();
        bus.register(new MessageProcessor() {
            @Override
            public void init(Object context) {
            }

            @Override
            public void handleMessage(Message message) {
                System.out.println(message.getType() + ": " + message.getPayload());
            }
        });
        bus.start();
        bus.sendMessage(new Message("now", "sent at once"));
        bus.sendDelayedMessage(new DelayedMessage("later", "due after 1 s", 1000));
        // Sent after "later" but due sooner, so it prints first, as the tests expect earliest-due
        // ordering.
        bus.sendDelayedMessage(new DelayedMessage("sooner", "due after 0.5 s", 500));
        // 1500 ms outlasts the 1000 ms delay, so both delayed messages print before stop.
        Thread.sleep(1500);
        bus.stop();
    }
}
