/*
 * Holds the app's custom permission names for cloud-to-device messages and map receiving as string
 * constants.
 */
package com.obtevex.act;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obtevex.act.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.obtevex.act.permission.MAPS_RECEIVE";
    }
}
