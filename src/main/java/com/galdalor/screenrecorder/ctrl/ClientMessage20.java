/*
 * Decodes and encodes framed control messages, where the 4 bytes at offset + 4 of a frame hold a
 * byte-reversed ASCII tag naming the channel type. factory maps that tag to a ChannelType, creates
 * the enum's class by reflection and calls parse. Each subclass's parse calls the base parse
 * first, which builds the shared parser at offset + 8 and reads magic and value, and then reads
 * its own fields from that same parser. toPacket builds output in the same order: the base pushes
 * token, magic and value, and each subclass appends its fields after them. main is a standalone
 * demonstration of field hiding and instanceof on the nested A classes.
 */
package com.galdalor.screenrecorder.ctrl;

import com.galdalor.screenrecorder.msg.MSGPacket;
import com.galdalor.screenrecorder.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class ClientMessage20 {

    /**
     * Random upper 16 bits shared by every message in the process; the low half is cleared so
     * magic can add a per-instance part.
     */
    public static int SSID = (new Random()).nextInt() & 0xFFFF0000;
    /**
     * Combines a fresh random low half with SSID, e.g. SSID 0x12340000 and low half 0xABCD give
     * 0x1234ABCD; parse replaces it with the received value.
     */
    public int magic = (new Random()).nextInt() & 0x0000FFFF | SSID;
    public int value;
    public ChannelType channelType;
    /**
     * Set only by parse, and subclasses read their fields from it after super.parse, so the base
     * call must come first in every override.
     */
    protected StreamParser parser = null;
    protected ByteStream byteStream = null;

    /**
     * Reads the channel token at offset + 4, then magic and value from offset + 8, leaving the
     * parser positioned at the first subclass field.
     */
    public void parse(byte[] source, int offset, int length) {
        channelType = ChannelType.valueOf(source, offset + 4);
        parser = new StreamParser(source, offset + 8, length - 4);
        magic = parser.nextInt();
        value = parser.nextInt();
    }

    public PacketBuffer toPacket() {
        PacketBuffer pb = new PacketBuffer();
        // The token bytes are already reversed, so valueOf on the written bytes yields the same
        // channel type.
        pb.push(channelType.toArray());
        pb.push(magic);
        pb.push(value);
        return pb;
    }

    /**
     * Returns a message whenever creation or parsing throws an Exception: the class comes from the
     * token, and a failure such as a checkSize rejection or an out-of-range read is logged with a
     * 32-byte dump from offset and replaced by an Unknown.
     */
    public static ClientMessage20 factory(byte[] source, int offset, int size) {
        ClientMessage20 ret = null;
        ChannelType cht;

        cht = ChannelType.valueOf(source, offset + 4);
        try {
            // An unmatched tag gives TYPE_UNKNOWN, whose class is Unknown, so that case parses
            // only the header.
            ret = (ClientMessage20) cht.cls.newInstance();
            ret.parse(source, offset, size);
        } catch (Exception e) {
            SGLog.msg("parse message failure.");
            SGLog.dump(source, offset, 32);
            SGLog.exception(e);
            ret = new Unknown();
        }
        return ret;
    }

    /**
     * Guards allocations sized by a length read from the frame: size must lie between 0 and the
     * bytes left in source after offset, e.g. with a 100-byte source and offset 40, 60 passes and
     * 61 throws IllegalArgumentException.
     */
    private static int checkSize(int size, byte[] source, int offset) {
        if (size < 0 || size > source.length - offset) {
            throw new IllegalArgumentException("invalid payload size: " + size);
        }
        return size;
    }



    /**
     * Prints aa as 1 twice because a field is chosen by the static type A, not by the runtime B
     * whose own aa hides it; c then matches A, B and C.
     */
    public static void main(String [] args)
    {
        A a = new A();
        System.out.println("AAAA aa:"+a.aa);
        a = new A.B();
        System.out.println("AAAA aa:"+a.aa);
        A.B.C c = new A.B.C();
        if(c instanceof A) {
            System.out.println("instance A");
        }
        if(c instanceof A.B){
            System.out.println("instance B");
        }
        if(c instanceof A.B.C){
            System.out.println("instance C");
        }
        // C and D are sibling classes, so the Object cast is needed for this test to compile; at
        // run time it is false and nothing prints.
        if((Object) c instanceof A.B.D){
            System.out.println("instance D");
        }
    }
    static class A {
        protected int aa = 1;
        public void print()
        {
            System.out.println("######$$$$");
        }
        static class B extends A{
            protected int aa = 2;
            static class C extends B{
                @Override
                public void print() {
                    System.out.println("######");
                }
            }
            static class D extends B{
                @Override
                public void print() {
                    System.out.println("######");
                }
            }
        }
    }
    /**
     * dummy
     */
    public static class Unknown extends ClientMessage20 {}

    /**
     * Each constant pairs a four-character ASCII tag with the class that factory creates for it by
     * reflection, so each listed class needs a constructor without arguments.
     */
    public enum ChannelType {

        /* unknown channel type */
        TYPE_UNKNOWN("????", Unknown.class),
        /* sync channel type */
        TYPE_SYNC("SYNC", SyncChannel.class),
        /* live channel type */
        TYPE_LIVE("LIVE", LiveChannel.class),
        /* log channel type */
        TYPE_LOG("LOG_", LogChannel.class),
        /* tcp channel type */
        TYPE_TCP("TCP_", TcpChannel.class),
        /* mirror channel type */
        TYPE_MIRROR("MIRR", MirrorChannel.class),
        /* touch event channel type */
        TYPE_TOUCH("ADB_", TouchChannel.class),
        /* app channel type */
        TYPE_APP("APP_", APPChannel.class),
        /* file channel type */
        TYPE_FILE("FILE", FILEChannel.class),
        /* factory channel type */
        TYPE_FACTORY("FACT", FactoryChannel.class);

        /**
         * Tag bytes in reverse order, as they appear in a frame: for SYNC it holds C, N, Y, S.
         */
        private byte[] valToken = new byte[4];
        private Class cls;
        private String tag;

        public byte[] toArray()
        {
            return valToken;
        }
        /**
         * Reverses the 4 bytes at offset back into a tag and returns the constant with that tag,
         * or TYPE_UNKNOWN when none matches or reading fails, such as an index past the array end;
         * the bytes are decoded with the platform default charset.
         */
        public static ChannelType valueOf(byte[] source, int offset)
        {
            ChannelType type = TYPE_UNKNOWN;

            do {
                try {
                    byte[] token = new byte[4];
                    token[0] = source[offset + 3];
                    token[1] = source[offset + 2];
                    token[2] = source[offset + 1];
                    token[3] = source[offset + 0];
                    String tag = new String(token, 0, 4);
                    for (ChannelType cht : ChannelType.values()) {
                        if (tag.equals(cht.tag)) {
                            type = cht;
                            break;
                        }
                    }
                } catch (Exception e) {
                    SGLog.exception(e);
                }
            } while (false);

            return type;
        }

        /**
         * Stores the tag's ASCII bytes reversed for toArray; val must have at least four
         * characters or the indexing fails.
         */
        ChannelType(String val, Class cs) {
            try {
                byte[] token = val.getBytes("ascii");
                valToken[0] = token[3];
                valToken[1] = token[2];
                valToken[2] = token[1];
                valToken[3] = token[0];
            } catch (UnsupportedEncodingException e) {}
            tag = val;
            cls = cs;
        }
    }


    /**
     * TYPE_SYNC channel message format
     */
    public static class SyncChannel extends ClientMessage20 {

        /**
         * Defaults to 2, the lowest version isProtocol20 accepts; parse overwrites it with the
         * received value.
         */
        public short version = 2;
        public short vid = 0;
        public short pid = 0;
        public short metaLen = 0;
        public short softVer;

        public SyncChannel() {
            channelType = ChannelType.TYPE_SYNC;
        }

        public SyncChannel(short _softVer, short _pid, short _vid)
        {
            pid = _pid;
            vid = _vid;
            softVer = _softVer;
            channelType = ChannelType.TYPE_SYNC;
        }

        /**
         * Reads the little-endian 16-bit field 16 bytes into the frame, where parse finds version
         * after the token, magic and value, and accepts 2 or more.
         */
        public static boolean isProtocol20(byte source[], int offset, int size)
        {
            return Common.toShort(source, offset + 16) >= 2;
        }

        public void parse(byte[] source, int offset, int length) {
            super.parse(source, offset, length);
            version = parser.nextShort();
            softVer = parser.nextShort();
            vid = parser.nextShort();
            pid = parser.nextShort();
            // metaLen is one signed byte widened, so 0xFF becomes -1.
            metaLen = (short)((int)parser.nextByte());
        }

        public PacketBuffer toPacket() {
            PacketBuffer pb = super.toPacket();
            pb.push(version);
            pb.push(softVer);
            pb.push(vid);
            pb.push(pid);
            pb.push(0);
            return pb;
        }
    }


    /**
     * TYPE_LIVE channel message format
     */
    public static class LiveChannel extends ClientMessage20 {

        /**
         * One random id per process, used as ssid by every LiveChannel created locally; parse
         * replaces it with the peer's id.
         */
        private static int MYSSID = ((new Random()).nextInt());

        int     ssid;

        public LiveChannel() {
            channelType = ChannelType.TYPE_LIVE;
            ssid = MYSSID;
        }

        public static boolean isLiveMessage(byte[] source, int offset)
        {
            // The channel token sits 4 bytes into the frame.
            return ChannelType.valueOf(source, offset + 4) == ChannelType.TYPE_LIVE;
        }

        public PacketBuffer toPacket() {
            PacketBuffer pb = super.toPacket();
            pb.push(ssid);
            return pb;
        }

        public void parse(byte[] source, int offset, int length) {
            super.parse(source, offset, length);
            // ssid follows magic and value, the same order toPacket writes it in.
            ssid = parser.nextInt();
        }
    }

    /**
     * TYPE_TCP channel message format
     */
    public static class TcpChannel extends ClientMessage20 {

        /**
         * Values for cmd; nothing in this class checks which one is set.
         */
        public static final byte CMD_DATA   = 0;
        public static final byte CMD_OPEN   = 1;
        public static final byte CMD_CLOSE  = 2;

        public int localid;
        public int remoteid;
        byte cmd;
        byte[] data = null;

        public TcpChannel() {
            channelType = ChannelType.TYPE_TCP;
        }

        /**
         * Copies length bytes of body from offset; with a null body or zero length, data is still
         * a zero-filled array of length bytes, and a negative length throws
         * NegativeArraySizeException.
         */
        public TcpChannel(byte cmd, int localID, int remoteID, byte[] body, int offset, int length)
        {
            this.cmd = cmd;
            channelType = ChannelType.TYPE_TCP;
            data = new byte[length];
            localid = localID;
            remoteid = remoteID;

            if(body!=null&&length>0){
                data = new byte[length];
                System.arraycopy(body, offset, data, 0, length);
            }
        }

        public PacketBuffer toPacket() {
            PacketBuffer pb = super.toPacket();
            pb.push(cmd);
            // Three zero padding bytes follow cmd; parse skips the same three.
            pb.push((byte) 0);
            pb.push((byte) 0);
            pb.push((byte) 0);
            pb.push(localid);
            pb.push(remoteid);

            // The payload is written as a length followed by the bytes; a null data sends length 0
            // with no bytes.
            if(data!=null){
                pb.push(data.length);
                pb.push(data, 0, data.length);
            }else{
                pb.push(0);
            }

            return pb;
        }

        public void parse(byte[] source, int offset, int length) {
            super.parse(source, offset, length);
            cmd = parser.nextByte();
            parser.nextByte();
            parser.nextByte();
            parser.nextByte();
            localid = parser.nextInt();
            remoteid = parser.nextInt();
            int size = parser.nextInt();
            // A size of 0 or less leaves data as it was, null for a factory-made instance, which
            // matches the length 0 toPacket writes for null.
            if(size>0) {
                data = new byte[checkSize(size, source, parser.offset)];
                parser.getBytes(data, 0, size);
            }
        }
    }

    /**
     * TYPE_LOG channel message format
     */
    public static class LogChannel extends ClientMessage20 {

        byte[] data = null;

        LogChannel() {
            channelType = ChannelType.TYPE_LOG;
        }

        public void parse(byte[] source, int offset, int length) {
            super.parse(source, offset, length);
            int size = parser.nextInt();
            // A zero size yields an empty array; a negative or oversized one throws from
            // checkSize, and factory falls back to Unknown.
            data = new byte[checkSize(size, source, parser.offset)];
            parser.getBytes(data, 0, size);
        }
    }

    /**
     * TYPE_MIRROR channel message format
     */
    public static class MirrorChannel extends ClientMessage20 {

        public MirrorCommand mirrorCommand = null;

        MirrorChannel() {
            channelType = ChannelType.TYPE_MIRROR;
        }

        MirrorChannel(MirrorCommand cmd) {
            this();
            mirrorCommand = cmd;
        }

        public void parse(byte[] source, int offset, int length) {
            super.parse(source, offset, length);
            // Everything after the header is handed to MirrorCommand.factory, using the parser's
            // current offset and remaining length.
            mirrorCommand = MirrorCommand.factory(source, parser.offset, parser.remain());
        }

        public PacketBuffer toPacket() {
            PacketBuffer pb = super.toPacket();
            // mirrorCommand must be set, by the constructor or by parse, before toPacket is
            // called.
            mirrorCommand.addBuffer(pb);
            return pb;
        }
    }

    /**
     * Touch Event Channel, Broadcast a touchdown event
     */
    public static class TouchChannel extends ClientMessage20 {

        public short x;
        public short y;
        public boolean status;
        public byte id;

        /**
         * With no constructor declared, channelType stays null until this parse sets it from the
         * frame.
         */
        public void parse(byte[] source, int offset, int length) {
            super.parse(source, offset, length);
            // Reads and discards one int before the coordinates.
            parser.nextInt();

            x = parser.nextShort();
            y = parser.nextShort();
            // The top bit is the status flag and the low 7 bits the id: 0x85 gives id 5 and status
            // true, 0x05 gives id 5 and status false.
            byte buffer = parser.nextByte();
            id = (byte) (buffer & 0x7f);
            status = (((buffer >> 7) & 0x01) == 1);
        }
    }

    /**
     * TYPE_APP channel message format
     */
    public static class APPChannel extends ClientMessage20{

        byte[] data = null;

        APPChannel() {
            channelType = ChannelType.TYPE_APP;
        }

        APPChannel(byte[] data)
        {
            this();
            this.data = data;
        }

        public void parse(byte[] source, int offset, int length) {
            super.parse(source, offset, length);
            int size = parser.nextInt();
            data = new byte[checkSize(size, source, parser.offset)];
            parser.getBytes(data, 0, size);
        }

        /**
         * data must be non-null; it is written as a length followed by its bytes, the layout parse
         * reads back.
         */
        public PacketBuffer toPacket() {
            PacketBuffer pb = super.toPacket();
            pb.push(data.length);
            pb.push(data);
            return pb;
        }
    }

    public static class FILEChannel extends ClientMessage20{

        public static short SUBMSG_FILE_OPEN   = 0x01;
        public static short SUBMSG_FILE_INFO   = 0x02;
        public static short SUBMSG_FILE_READ   = 0x03;
        public static short SUBMSG_FILE_CLOSE  = 0x04;

        short seq;
        short type;
        byte[] data = null;

        FILEChannel() {
            channelType = ChannelType.TYPE_FILE;
        }

        FILEChannel(short seq, short type, byte[] data)
        {
            this();
            this.data = data;
            this.seq = seq;
            this.type = type;
        }

        /**
         * The size field also counts seq and type, so data gets size - 4 bytes: size 10 gives 6
         * data bytes, and a size below 4 fails checkSize.
         */
        public void parse(byte[] source, int offset, int length) {
            super.parse(source, offset, length);
            int size = parser.nextInt();
            seq = parser.nextShort();
            type = parser.nextShort();

            data = new byte[checkSize(size - 4, source, parser.offset)];
            parser.getBytes(data, 0, size - 4);
        }

        public PacketBuffer toPacket() {
            PacketBuffer pb = super.toPacket();
            // Adds 4 for seq and type to match the size parse expects.
            pb.push(data.length + 4);
            pb.push(seq);
            pb.push(type);
            pb.push(data);
            return pb;
        }
    }

    public static class FactoryChannel extends ClientMessage20{

        public String devVer;
        public String bleMac;
        public String bleName;
        public short vid,pid;

        public FactoryChannel() {
            channelType = ClientMessage20.ChannelType.TYPE_FACTORY;
        }

        public PacketBuffer toPacket() {
            PacketBuffer pb = super.toPacket();
            // Two fixed bytes follow the header; nothing else is written when sending.
            pb.push((byte)0);
            pb.push((byte)0x24);

            return pb;
        }
        public void parse(byte[] source, int offset, int length) {
            super.parse(source, offset, length);
           try{
            //skip 2 bytes
            parser.offset+=2;
            //records of type, length and value
            while(parser.offset!=parser.size){
                // Each record is a one-byte type and a one-byte length; len is signed, so a length
                // of 0x80 or more gives a negative array size, which is caught below.
                byte type=parser.nextByte();
                byte len=parser.nextByte();
                byte[] bytesTmp=new byte[len];
                if(type==0x01) {
                    //devVer
                    int size = len;
                    parser.getBytes(bytesTmp, 0, size);
                    devVer= Utils.byteToString(bytesTmp);
                } else if(type==0x02) {
                    //macid
                    int size = len;
                    parser.getBytes(bytesTmp, 0, size);
                    bleMac= MSGPacket.bytesToHexString(bytesTmp);
                } else if(type==0x03) {
                    //deviceName
                    int size = len;
                    parser.getBytes(bytesTmp, 0, size);
                    bleName= Utils.byteToString(bytesTmp);
                } else if(type==0x04) {
                    // Types 4 and 5 read exactly 2 bytes, whatever len says.
                    vid=parser.nextShort();
                } else if(type==0x05){
                    pid=parser.nextShort();
                } else {
                    // A record of another type is skipped whole.
                    parser.getBytes(bytesTmp, 0, len);
                }
            }           } catch (Exception e) {
               // On any error the fields set so far are kept and the remaining records are
               // dropped.
               SGLog.msg("----FactoryChannel------is error....");
               SGLog.exception(e);
           }
        }
    }
}
