/*
 * Builds an outgoing packet in a growable byte array whose first 4 bytes are kept for the total
 * length, so appending starts at offset 4. The push methods append little-endian values or byte
 * ranges, and array() fills in the length header. Arrays needed in the 200 KiB to 1 MiB range come
 * from a small static pool of large arrays, which recycle refills.
 */
package com.galdalor.screenrecorder.ctrl;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class PacketBuffer {

    //* temp memory copy use buffers.
    private byte[] data;
    /**
     * Shared by all instances; recycle stops adding at two arrays, each over 200 KiB.
     */
    static private LinkedList<byte[]> cache = new LinkedList<byte[]>();
    private int size;

    /**
     * Example: a 300 KiB request gets a pooled or new 1 MiB array, while 100 KiB and 2 MiB
     * requests get arrays of exactly that size.
     */
    private byte[] alloc (int len){
        if (len <200*1024){
            return new byte[len];
        }else if (len > 1024*1024){
            // larger than the pooled buffers.
            return new byte[len];
        }else{
            if (cache.size() == 0){
                return new byte[1024*1024];
            }else{
                return cache.remove();
            }
        }
    }

    /**
     * Offers this packet's array back to the pool. Do not use the packet afterwards, since a later
     * alloc may hand the same array to another packet.
     */
    public void recycle(){
        synchronized (cache){
            if (cache.size()<2) {
                if (data.length>200*1024){
                    cache.add(data);
                }
            }
        }
    }

    public PacketBuffer(int capacity) {
        data = alloc(capacity);
        // Reserve the 4-byte length header.
        size = 4;
    }

    public PacketBuffer() {this(64);}

    private void resizeBuffer(int sizeIncrease) {
        if (size + sizeIncrease > data.length) {
            // Adds 64 bytes of slack; e.g. pushing an int at size 64 into a 64-byte array asks for
            // 132 bytes.
            byte[] tmp = alloc(size + sizeIncrease + 64);
            System.arraycopy(data, 0, tmp, 0, size);
            data = tmp;
        }
    }

    public void push(byte v) {
        resizeBuffer(1);
        data[size + 0] = (byte) ((v) & 0xff);
        size += 1;
    }

    public void push(short v) {
        resizeBuffer(2);
        data[size + 0] = (byte) ((v) & 0xff);
        data[size + 1] = (byte) ((v >> 8) & 0xff);
        size += 2;
    }

    public void push(int v) {
        resizeBuffer(4);
        data[size + 0] = (byte) ((v) & 0xff);
        data[size + 1] = (byte) ((v >> 8) & 0xff);
        data[size + 2] = (byte) ((v >> 16) & 0xff);
        data[size + 3] = (byte) ((v >> 24) & 0xff);
        size += 4;
    }

    public void push(byte[] v) {
        push(v, 0, v.length);
    }

    public void push(byte[] v, int offset, int length){
        resizeBuffer(length);
        System.arraycopy(v, offset, data, size, length);
        size += length;
    }

    /**
     * Reserves length bytes and returns their start offset for the caller to fill through
     * dataBase(). Fetch dataBase() after this call, because growing may replace the array.
     */
    public int allocBlock(int length){
        int offset = size;
        resizeBuffer(length);
        size+=length;
        return offset;
    }

    /**
     * The length written counts the header, e.g. 8 after one pushed int. The returned array is the
     * backing store and may be longer than size().
     */
    public byte[] array(){
        byte[] szbuffer = Common.toByteArray(size);
        System.arraycopy(szbuffer,0,data,0,szbuffer.length);
        return data;
    }

    /**
     * Copies the other packet from index 0, so its 4-byte header slot is included as it currently
     * stands.
     */
    public void push(PacketBuffer packetBuffer) {
        push(packetBuffer.data,0,packetBuffer.size);
    }

    public void push(ByteBuffer byteBuffer) {
        int remain = byteBuffer.remaining();
        resizeBuffer(remain);
        byteBuffer.get(data,size,remain);
        size+=remain;
    }

    public byte[] dataBase(){
        return data;
    }

    public int size(){
        return size;
    }

}
