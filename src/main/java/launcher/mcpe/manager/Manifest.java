/*
 * Holds a nested class whose single string constant names a custom permission.
 */
package launcher.mcpe.manager;

@SuppressWarnings({"MissingPermission", "unused"})
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "minecraft.transport.mod.permission.C2D_MESSAGE";
    }
}
