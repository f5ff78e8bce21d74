// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.server.permission.nodes;

/** The kind of value a permission node gives. */
public record PermissionType<T>(Class<T> typeToken, String typeName) {
}
