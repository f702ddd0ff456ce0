/*
 * Holds one static flag that MainActivity keeps true while it is in the foreground and that
 * LocalPushBroadcast reads.
 */
package com.Valtelor.RobotDeus.aos;

public class PRJVAR {
    public static boolean bAppRunned = false;
}
