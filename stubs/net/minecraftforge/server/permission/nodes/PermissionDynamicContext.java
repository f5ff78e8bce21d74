// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.server.permission.nodes;

/** Extra context for a permission check. */
public class PermissionDynamicContext<T> {
}
