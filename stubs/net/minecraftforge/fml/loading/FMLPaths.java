// Stand-in for Minecraft Forge 47: only what the mod uses.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The server's folders. */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Sets every folder below the server folder. */
    public static void loadAbsolutePaths(Path gameDir) {
        // Paths are neither made absolute nor created here, unlike Forge, which does both.
        for (FMLPaths p : values()) p.path = gameDir.resolve(p.relative);
    }

    public Path get() {
        return path;
    }
}
