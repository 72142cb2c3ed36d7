/*
 * Turns a short category code string into an integer panel type. Thirteen codes map to 1 through
 * 13 in the order of the constants, one extra code maps to 99, and any other string gives 0.
 */
package com.evdeza.utils;

public class DealValueUtils {
    private final static String category1 = "kg";
    private final static String category2 = "cz";
    private final static String category3 = "mcs";
    private final static String category4 = "zd";
    private final static String category5 = "qt";
    private final static String category6 = "renti";
    private final static String category7 = "sj";
    private final static String category8 = "ywbj";
    private final static String category9 = "rqbj";
    private final static String category10 = "cl";
    private final static String category11 = "sp";
    private final static String category12 = "ms";
    private final static String category13 = "cjkg";
    /**
     * The only code outside the 1 to 13 run; it maps to 99.
     */
    private final static String category99 = "wfcon";

    /**
     * Tests the codes one by one with status.equals, so a match must be exact and case-sensitive,
     * and a null status throws NullPointerException. For example, "cl" returns 10 while "CL" falls
     * through to 0.
     */
    public static int devPanelType(String status) {
        if (status.equals(category1)) {
            return 1;
        } else if (status.equals(category2)) {
            return 2;
        } else if (status.equals(category3)) {
            return 3;
        } else if (status.equals(category4)) {
            return 4;
        } else if (status.equals(category5)) {
            return 5;
        } else if (status.equals(category6)) {
            return 6;
        } else if (status.equals(category7)) {
            return 7;
        } else if (status.equals(category8)) {
            return 8;
        } else if (status.equals(category9)) {
            return 9;
        } else if (status.equals(category10)) {
            return 10;
        } else if (status.equals(category11)) {
            return 11;
        } else if (status.equals(category12)) {
            return 12;
        } else if (status.equals(category13)) {
            return 13;
        } else if (status.equals(category99)) {
            return 99;
        } else {
            // Fallback for any string that matches none of the codes, so 0 cannot be told apart
            // from an unknown code.
            return 0;
        }
    }


}
