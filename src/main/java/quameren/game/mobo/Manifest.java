/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package quameren.game.mobo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="vn.game.mobo.permission.C2D_MESSAGE";
    }
}
