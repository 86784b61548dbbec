/*
 * Reads little-endian values in sequence from a byte array, advancing the public offset cursor
 * after each read. Callers should check remain() first, because a read past the end of the array
 * throws ArrayIndexOutOfBoundsException.
 */
package com.galdalor.screenrecorder.ctrl;

public class StreamParser {
    int size;
    public int offset;
    /**
     * Start offset, kept so remain can count consumed bytes from it.
     */
    int offsetBackup;
    int total;
    byte[] buffer;

    public StreamParser(byte[] data, int offset, int size, boolean sizeAttach) {
        buffer = data;
        this.offset = offset;
        this.offsetBackup = offset;
        this.size = size;
    }

    public StreamParser(byte[] data, int offset, int size) {
        this(data, offset, size, false);
    }

    public int nextInt(){
        int value = toInt(buffer,offset);
        offset+=4;
        return value;
    }

    public short nextShort(){
        short value = toShort(buffer,offset);
        offset+=2;
        return value;
    }

    public void ignore(int v){
        offset+=v;
    }

    /**
     * Example: starting at 4 with size 10, a cursor at 8 leaves 6; reading beyond size makes this
     * negative.
     */
    public int remain(){
        return size - (offset - offsetBackup);
    }

    public byte nextByte() {
        return buffer[offset++];
    }

    public int getBytes(byte[] buffer, int offset, int len) {
        System.arraycopy(this.buffer,this.offset,buffer,offset,len);
        this.offset+=len;
        return len;
    }

    public static short toShort(byte[] value, int offset){
        return (short) ((0xff & value[offset+1]) << 8 & 0xff00
                |       (0xff & value[offset+0]) >> 0 & 0x00ff);
    }

    /**
     * Example: bytes 01 02 00 00 give 0x0201, which is 513.
     */
    public static int toInt(byte[] value, int offset){
        return      (0xff & value[offset+3]) << 24 & 0xff000000
                |   (0xff & value[offset+2]) << 16 & 0x00ff0000
                |   (0xff & value[offset+1]) << 8  & 0x0000ff00
                |   (0xff & value[offset+0]) >> 0  & 0x000000ff;
    }

}
