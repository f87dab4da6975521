/*
 * Defines one public static string constant with the value bos-unittest.
 */
package kd.bos.unittest;

public class Constant {
    public static final String BOS_UNITTEST = "bos-unittest";
}
