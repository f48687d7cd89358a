/*
 * Holds a type string and any payload object, both fixed at construction and only read afterwards.
 */
package tv.shout.simplemessagebus;

public class Message {
    private final String _type;
    private final Object _payload;

    public Message(String type, Object payload) {
        _type = type;
        _payload = payload;
    }

    public String getType() {
        return _type;
    }

    public Object getPayload() {
        return _payload;
    }
}
