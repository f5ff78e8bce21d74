// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.server.permission.nodes;

public final class PermissionTypes {
    private PermissionTypes() {}

    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");
}
