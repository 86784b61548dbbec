/*
 * Converts between little-endian byte arrays and Java ints and shorts, and decodes strings from
 * raw frame bytes. toInt and the int toByteArray are inverses, as are toShort and the short
 * toByteArray. The string readers stop at a terminating zero and return null instead of throwing
 * when a read fails.
 */
package com.galdalor.screenrecorder.ctrl;

public class Common {

    /**
     * byte[4] -> int
     */
    public static int toInt(byte[] source, int offset)
    {
        // Builds a little-endian int; masking after each shift drops the byte's sign extension,
        // e.g. bytes 78 56 34 12 give 0x12345678.
        int ret = 0;
        int val = 0;

        val = source[offset + 2];
        ret = val << 16 & 0x00ff0000;
        val = source[offset + 3];
        ret = (val << 24 & 0xff000000) | ret;
        val = source[offset + 1];
        ret = (val << 8 & 0x0000ff00) | ret;
        val = source[offset + 0];
        ret = (val & 0x000000ff) | ret;

        return ret;
    }

    /**
     * byte[2] -> short
     */
    public static short toShort(byte[] source, int offset)
    {
        // Little-endian: bytes 34 12 give 0x1234; the mask on the low byte keeps a negative byte
        // from setting the high bits.
        short ret = 0;
        short val = 0;

        val = source[offset + 1];
        ret = (short) (val << 8 & 0xff00);
        val = source[offset + 0];
        ret = (short) (val & 0x00ff | ret);

        return ret;
    }

 /*
    int -> byte[4]
 */

    public static void toByteArray(int ssid,byte[] ssid_tmp,int offect) {

        // Writes the int little-endian at offect, the order toInt reads; the array needs 4 bytes
        // from offect.
        ssid_tmp[2+offect]= (byte) ((ssid>>16)&0xFF);
        ssid_tmp[3+offect]= (byte) ((ssid>>24)&0xFF);
        ssid_tmp[1+offect]= (byte) ((ssid>>8)&0xFF);
        ssid_tmp[0+offect]= (byte) (ssid&0xFF);
    }
    public static byte[] toByteArray(int ssid)
    {
        byte b[] = new byte[4];
        toByteArray(ssid,b,0);
        return b;
    }

    /**
     * short -> byte[2]
     */
    public static byte[] toByteArray(short val)
    {
        byte[] ret = new byte[2];

        ret[0] = (byte) (val & 0xff);
        ret[1] = (byte) ((val >> 8) & 0xff);

        return ret;
    }
    /**
     * byte[] -> String
     */
    public static String getUnicodeString(byte[] source, int offset, int length)
    {
        String ret = null;

        do {
            try {
                // Rounds length down to whole 2-byte units, e.g. 7 becomes 6.
                int size = length & ~1;
                byte[] token = new byte[size + 2];

                int i = 0;

                // The FF FE byte-order mark makes the Unicode charset decode the rest as
                // little-endian UTF-16; the mark is consumed and not returned.
                token[i++] = (byte) 0xFF;
                token[i++] = (byte) 0xFE;

                for(;i < size + 2; ) {

                    // A 00 00 pair ends the string early; i then counts the mark plus the bytes
                    // copied so far.
                    if(source[offset + i - 2] == 0 && source[offset + i - 1] == 0) {
                        break;
                    }

                    token[i] = source[offset + i - 2];
                    token[i + 1] = source[offset + i - 1];
                    i += 2;
                }

                ret = new String(token, 0, i, "unicode");
            } catch (Exception e) {
                // Reading past source or a decoding failure leaves ret null.
                break;
            }

        } while (false);

        return ret;
    }

    public static String getASCIIString(byte[] source, int offset, int length)
    {
        String ret = null;

        do {
            try {
                byte[] token = new byte[length];

                int i = 0;

                // Stops at the first zero byte, so i is the string's length; the bytes are decoded
                // with the platform default charset, and a short source gives null.
                for(;i < length; i++) {
                    if(source[offset + i] == 0) {
                        break;
                    }
                    token[i] = source[offset + i];
                }
                ret = new String(token, 0, i);
            } catch (Exception e) {
                break;
            }

        } while (false);

        return ret;
    }

    /**
     * Formats val as 32 binary digits, most significant first, with a space after every 4
     * including a trailing one: 5 gives seven groups of 0000 then 0101.
     */
    public static String toBin(int val)
    {
        String ret = "";

        for(int i = 0; i < 32; i++ ) {
            if((val & 0x80000000) != 0) {
                ret += "1";
            } else {
                ret += "0";
            }

            if(((i + 1) % 4) == 0) ret += " ";

            val = val << 1;
        }

        return ret;
    }
}
