package com.jieli.frahm.utils;

public class CHexConver {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits for each of the first length bytes, with no separator: {0x00,
     * 0x1F, 0xA0} gives "001FA0", and four zero bytes give "00000000".
     */
    public static String byte2HexStr(byte[] b, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            sb.append(byteToHexString(b[i]));
        }
        return sb.toString();
    }

    /**
     * Always two digits: 0x05 gives "05", (byte) 0xFF gives "FF".
     */
    public static String byteToHexString(byte b) {
        return new String(new char[]{HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F]});
    }
}
