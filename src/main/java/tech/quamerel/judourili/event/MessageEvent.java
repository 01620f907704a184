/*
 * Carries one event through EventBus; the map is copied at construction, so later changes to the
 * sender's map do not reach subscribers.
 */
package tech.quamerel.judourili.event;

import java.util.HashMap;
import java.util.Map;

/**
 * The EventBus message: a type and, for most types, a map of string values. Handlers read the
 * map as data, messageBody, extras or args.
 */
public class MessageEvent {

    private final MessageType type;

    private final HashMap<String, String> data;

    public MessageEvent(MessageType type) {
        this(type, null);
    }

    /**
     * The map is copied. Senders build it with several key and value types, but every value is a
     * string.
     */
    @SuppressWarnings("unchecked")
    public MessageEvent(MessageType type, Map<?, ?> data) {
        this.type = type;
        // A null map stays null rather than becoming empty, so events built with only a type
        // return null from every map getter.
        this.data = data == null ? null : new HashMap<>((Map<String, String>) data);
    }

    public MessageType getType() {
        return type;
    }

    /**
     * Same as getType; the four map getters below likewise return one shared map object, so a
     * change made through any of them shows in all.
     */
    public MessageType getMessageType() {
        return type;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public HashMap<String, String> getMessageBody() {
        return data;
    }

    public HashMap<String, String> getExtras() {
        return data;
    }

    public HashMap<String, String> getArgs() {
        return data;
    }
}
