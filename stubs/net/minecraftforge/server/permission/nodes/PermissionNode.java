// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.server.permission.nodes;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A named permission ({@code modid.name}) with the value it has when no permission mod says otherwise. */
public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionResolver<T> defaultResolver;
    private Component readableName;
    private Component description;

    public PermissionNode(String modid, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver) {
        this.nodeName = modid + "." + nodeName;
        this.defaultResolver = defaultResolver;
    }

    public PermissionNode<T> setInformation(Component readableName, Component description) {
        this.readableName = readableName;
        this.description = description;
        return this;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(@Nullable ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
