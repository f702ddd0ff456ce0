/*
 * Holds a custom permission name string equal to the app's package name.
 */
package com.Valtelor.RobotDeus.aos;

public final class Manifest {
    public static final class permission {
        public static final String aos = "com.Valtelor.RobotDeus.aos";
    }
}
