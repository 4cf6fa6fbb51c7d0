package com.ly.sbtvd.D203player.Common;

/**
 * 文件名校验
 */
public class Validate {
    /**
     * The characters CurDialog.rename tells the user a name cannot contain.
     */
    private static final String SPECIAL = "/:*?\"<>!|\\";

    /**
     * True when the name holds none of the special characters, i.e. it can be used as a file name.
     */
    public static boolean hasNoSpecialCh(String name) {
        for (int i = 0; i < SPECIAL.length(); i++) {
            if (name.indexOf(SPECIAL.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }
}
