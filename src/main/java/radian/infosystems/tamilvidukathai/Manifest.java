/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant string.
 */
package radian.infosystems.tamilvidukathai;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="radian.infosystems.tamilvidukathai.permission.C2D_MESSAGE";
    }
}
