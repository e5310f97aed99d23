/*
 * Holds this app's custom permission names as string constants in a nested class.
 */
package fr.misavia.trans80;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="fr.misavia.trans80.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="fr.misavia.trans80.permission.MAPS_RECEIVE";
    }
}
