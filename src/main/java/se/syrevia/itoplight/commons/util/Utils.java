/*
 * Formats a byte array as readable hex text; an empty array gives an empty string.
 */
package se.syrevia.itoplight.commons.util;

public class Utils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the bytes as upper case hex pairs separated by spaces, for example "50 3A 30 0D".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0)
                sb.append(' ');
            // The shift sign-extends negative bytes, so the mask keeps four bits: 0x9F gives
            // digits 9 and F.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
