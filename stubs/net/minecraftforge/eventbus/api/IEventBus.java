// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.eventbus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

/** Hands each posted event to the listeners of its type, picked as Forge does by the consumer's type argument. */
public final class IEventBus {
    private record Listener(Class<?> type, Consumer<Object> consumer) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalArgumentException("Can't tell the event type of " + consumer);
        }
        listeners.add(new Listener(type, (Consumer<Object>) consumer));
    }

    /** Gives the event to every listener of its type or a supertype. */
    public void post(Object event) {
        for (Listener l : listeners) {
            if (l.type().isInstance(event)) l.consumer().accept(event);
        }
    }
}
