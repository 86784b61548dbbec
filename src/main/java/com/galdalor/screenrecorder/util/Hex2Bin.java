/*
 * Converts Intel HEX firmware text into flat binary images. Each converter splits the text into
 * records and decodes each ':' line with getHexBuffer, which calls char2ToHex per character pair.
 * Data-record payloads go into a 0xFF-filled scratch buffer while the lowest and highest written
 * addresses are tracked, and the end-of-file record (type 1) cuts that range out. hexToBinCH579
 * follows extended linear address records, while hexToBin keeps to 16-bit addresses, holds back
 * the record at 0x0000 as a header and returns a BinInfo.
 */
package com.galdalor.screenrecorder.util;

import com.galdalor.screenrecorder.msg.MSGPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Hex2Bin {

    /**
     * Decodes two ASCII hex digits into one byte, the first giving the high nibble; '3','A' gives
     * 0x3A, in either letter case. If either character is not a hex digit the result is -1, which
     * as a byte equals the decoded value of "FF".
     */
    private static byte char2ToHex(byte[] data, int offset) {
        int a = data[offset + 0] & 0xFF;
        int b = data[offset + 1] & 0xFF;

        int result = 0;
        if (b >= '0' && b <= '9') {
            result = b - 48;
        } else if (b >= 'a' && b <= 'f') {
            result = (b - 'a') + 10;
        } else if (b >= 'A' && b <= 'F') {
            result = (b - 'A') + 10;
        } else return -1;

        if (a >= '0' && a <= '9') {
            result |= ((a - 48) << 4);
        } else if (a >= 'a' && a <= 'f') {
            result |= ((a - 'a' + 10) << 4);
        } else if (a >= 'A' && a <= 'F') {
            result |= ((a - 'A' + 10) << 4);
        } else return -1;

        result &= 0xFF;
        return (byte) result;
    }

    /**
     * Result of hexToBin: the image bytes plus the address that data[0] corresponds to.
     */
    public static class BinInfo {
        public byte[] data;
        public int baseOffset;

        BinInfo(int baseOffsetParam, byte[] dataParam, int offset, int len) {
            // Pads the copy with zeros up to a multiple of 4 bytes: a 7-byte image becomes 8, an
            // 8-byte one stays 8.
            data = new byte[(len + 3) & ~3];
            System.arraycopy(dataParam, offset, data, 0, len);
            baseOffset = baseOffsetParam;
        }
    }

    static void printf(String s) {
        System.out.println(s);
    }

    /**
     * Reads a big-endian unsigned 16-bit value: bytes 0x12, 0x34 give 0x1234. The masks stop a
     * negative byte from sign-extending into the result.
     */
    static int uint16ToInt(byte[] data, int offset) {
        return (((data[0 + offset] << 8) & 0xFF00) |
                (0xff & (data[1 + offset]))) & 0xFFFF;
    }

    /**
     * Turns len hex characters into len/2 bytes. For a record with its ':' dropped, the result
     * holds byte count, two address bytes, record type, payload and checksum, which is the layout
     * the converters index into. An odd len throws before any decoding.
     */
    public static byte[] getHexBuffer(byte[] data, int offset, int len) {
        int newLen = len / 2;
        byte[] bin = new byte[newLen];
        if ((len & 1) == 1)
            throw new RuntimeException("(size&1) != 0");

        int readLength = 0;
        int binIndex = 0;
        while (readLength < len && binIndex < newLen) {
            bin[binIndex] = char2ToHex(data, offset + readLength);
            readLength += 2;
            binIndex++;
        }
        return bin;
    }

    /**
     * Prints a length header, then the bytes from offset eight per line as 0x-prefixed hex.
     */
    public static void dump(byte[] data, int offset, int len) {
        int i = 0;
        String sb = "dump len: " + len;

        for (i = 0; i < len; i++) {
            if (i % 8 == 0) {
                printf(sb);
                sb = "";
            }
            sb += String.format(" 0x%02x", data[i + offset]);
        }

        printf(sb);
    }

    /**
     * Builds a flat image whose addresses may exceed 16 bits; gaps between records stay 0xFF.
     * Returns null if a record fails isDataOk or if the text ends without an end-of-file record. A
     * target address at or past 1 MiB makes arraycopy throw.
     */
    public static byte[] hexToBinCH579(byte[] hexFileBytes) {
        String result = new String(hexFileBytes);
        result = result.trim();

        int baseAddr = 0;
        int i = 0;
        int firstPos = 0;
        int lastPos = 0;
        // 0x100 * 0x1000 = 0x100000 bytes, indexed directly by absolute address.
        byte[] swBuf = new byte[0x100 * 0x1000];
        // Records end in CRLF or in LF alone.
        String[] hexStrArray = result.split("\r?\n");

        for (i = 0; i < swBuf.length; i++) {
            swBuf[i] = (byte) 0xFF;
        }

        firstPos = 0x7FFFFFF;
        for (String hexStr : hexStrArray) {
            byte[] strbuf = hexStr.getBytes();
            // Blank lines and lines not starting with ':' are skipped.
            if (strbuf.length == 0 || strbuf[0] != ':')
                continue;
            byte[] data = getHexBuffer(strbuf, 1, strbuf.length - 1);
            if (!isDataOk(data, 1, data.length - 1)) {
                printf("data check failure.");
                return null;
            }

            int length = (int) (data[0] & 0xff);
            // The absolute address is the 16-bit record offset plus the current base: with base
            // 0x10000 and offset 0x0100, the payload lands at 0x10100.
            int address = uint16ToInt(data, 1) + baseAddr;
            switch (data[3]) {
                case 0:
                    address |= baseAddr;
                    System.arraycopy(data, 4, swBuf, address, length);
                    if (firstPos >= address)
                        firstPos = address;
                    if (lastPos < address + length)
                        lastPos = address + length;
                    break;
                // The output runs from the lowest written address to one past the highest written
                // byte, so empty space before the first record is left out.
                case 1:
                    System.out.println("startAddr: " + firstPos + " endAddr: " + lastPos);
                    byte[] out = new byte[lastPos - firstPos];
                    System.arraycopy(swBuf, firstPos, out, 0, out.length);
                    return out;
                // Payload bytes 00 01 set a base of 0x10000 for the records that follow. Any other
                // record type falls through the switch unused.
                case 4:
                    // extended linear address record: upper 16 bits of the address
                    baseAddr = (data[4] << 24 & 0xFF000000) | (data[5] << 16 & 0xff0000);
            }

        }

        return null;
    }

    /**
     * Converts a 16-bit-address hex file. The data record at 0x0000 is kept aside as headInfo, 3
     * bytes when iapBin is set and 4 otherwise, so that record's payload must fit or arraycopy
     * throws. Record type 4 has no case here, so every offset indexes the 0x10001-byte buffer
     * directly. Returns null on an isDataOk failure, on a missing header or on a missing
     * end-of-file record.
     */
    public static BinInfo hexToBin(byte[] hexFileBytes, boolean iapBin) {
        String result = new String(hexFileBytes);
        result = result.trim();

        int i = 0;
        int firstPos = 0;
        int lastPos = 0;
        byte[] swBuf = new byte[0x10000 + 1];
        String[] hexStrArray = result.split("\r?\n");
        byte[] headInfo = null;

        for (i = 0; i < swBuf.length; i++) {
            swBuf[i] = (byte) 0xFF;
        }

        firstPos = 0xFFFF;
        for (String hexStr : hexStrArray) {
            byte[] strbuf = hexStr.getBytes();
            if (strbuf.length == 0 || strbuf[0] != ':')
                continue;
            byte[] data = getHexBuffer(strbuf, 1, strbuf.length - 1);
            if (!isDataOk(data, 1, data.length - 1)) {
                printf("data check failure.");
                return null;
            }

            int length = (int) (data[0] & 0xff);
            int address = uint16ToInt(data, 1);
            switch (data[3]) {
                case 0:
                    if (address == 0x0000) {
                        printf("this is baseAddr: " + address);
                        if (iapBin) {
                            headInfo = new byte[3];
                        } else {
                            headInfo = new byte[4];
                        }
                        System.arraycopy(data, 4, headInfo, 0, length);

                    } else {
                        System.arraycopy(data, 4, swBuf, address, length);
                        if (firstPos >= address)
                            firstPos = address;
                        if (lastPos < address + length)
                            lastPos = address + length;
                    }

                    break;
                case 1:
                    // Both branches need the header: a file with no record at 0x0000 converts to
                    // nothing.
                    if (headInfo == null) {
                        printf("no header record.");
                        return null;
                    }
                    if (iapBin) {
                        // The IAP layout is header then image. For an image spanning
                        // 0x0100..0x0400 with a 3-byte header, the result is 0x303 bytes (padded
                        // to 0x304 by BinInfo) with base 0x00FD.
                        byte[] iapBuf = new byte[headInfo.length + lastPos - firstPos];
                        System.arraycopy(headInfo, 0, iapBuf, 0, headInfo.length);
                        System.arraycopy(swBuf, firstPos, iapBuf, headInfo.length, lastPos - firstPos);

                        return new BinInfo(firstPos - headInfo.length, iapBuf, 0, iapBuf.length);
                    } else {
                        // 4-byte prefix: payload length (LE) followed by CRC16 (LE)
                        byte[] out = new byte[headInfo.length + lastPos - firstPos + 4];
                        System.arraycopy(headInfo, 0, out, 4, headInfo.length);
                        System.arraycopy(swBuf, firstPos, out, 4 + headInfo.length, lastPos - firstPos);
                        int crc16 = MSGPacket.getCrc(out, 4, out.length - 4);
                        printf("totol len: " + (out.length - 4) + " crc: " + String.format("%04x", crc16));
                        out[0] = (byte) (((out.length - 4)) & 0x00ff);
                        out[1] = (byte) (((out.length - 4) >> 8) & 0x00ff);

                        out[2] = (byte) (crc16 & 0xff);
                        out[3] = (byte) ((crc16 >> 8) & 0xff);

                        // The base steps back over both prefix and header, so data[0] maps to
                        // firstPos - 8.
                        return new BinInfo(firstPos - 4 - headInfo.length, out, 0, out.length);
                    }
            }

        }

        return null;
    }

    /**
     * Prints the first len bytes sixteen per line.
     */
    static void dump(byte[] data, int len) {
        int i = 0;

        System.out.printf("dump len: " + len);
        for (i = 0; i < len; i++) {
            if (i % 16 == 0)
                System.out.print("\n");
            System.out.printf(" %02x", data[i]);
        }
        System.out.printf("\n");
    }


    /**
     * Converts a regular and an IAP hex file from fixed paths, writes each result as a .bin beside
     * its source and prints its first 32 bytes.
     */
    public static void main(String[] args) throws IOException {
        File file = new File("/home/devuser/CH559.hex");
        int len = (int) file.length();
        byte[] data = new byte[len];
        // A single read() may return fewer bytes than the file length.
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(data);
        }
        System.out.println("file len:" + len);

        BinInfo info = hexToBin(data, false);
        if (info == null)
            System.out.println("hex to bin failure.");
        else {
            printf("done, len: " + info.data.length + " offset: " + Integer.toHexString(info.baseOffset));
            File file2 = new File("/home/devuser/CH559.bin");
            FileOutputStream fileWriter = new FileOutputStream(file2);
            fileWriter.write(info.data, 0, info.data.length);
            fileWriter.close();
            dump(info.data, 32);
        }

        file = new File("/home/devuser/CH559_IAP.hex");
        len = (int) file.length();
        data = new byte[len];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(data);
        }
        System.out.println("file len:" + len);

        info = hexToBin(data, true);
        if (info == null)
            System.out.println("hex to bin failure.");
        else {
            printf("done, len: " + info.data.length + " offset: " + Integer.toHexString(info.baseOffset));
            File file2 = new File("/home/devuser/CH559_IAP.bin");
            FileOutputStream fileWriter = new FileOutputStream(file2);
            fileWriter.write(info.data, 0, info.data.length);
            fileWriter.close();
            dump(info.data, 32);
        }
    }

    /**
     * Checked by both converters before a record is used. It returns true for every input, so
     * their "data check failure." branch is not reached.
     */
    public static boolean isDataOk(byte[] data, int offset, int len) {
        return true;
    }
}
