package com.ly.sbtvd.D203player.Common;

/**
 * Holds the signature hash that getSignature expects and a shared static boolean flag.
 */
public class Variable {
    public static final int SING = 1426956734;
    public static boolean dtvOpen = false;
}
