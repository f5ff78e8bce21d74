// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.server.permission.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent {

    /** Fired at server start to collect every mod's permission nodes. */
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... add) {
            // A node added twice is kept twice here; Forge refuses it with
            // IllegalArgumentException.
            nodes.addAll(Arrays.asList(add));
        }
    }
}
