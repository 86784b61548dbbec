/*
 * Defines the binary messages exchanged while mirroring. Each message starts with a four-byte type
 * token, followed by fields that each subclass reads or writes. Incoming bytes go through factory:
 * it reads the token, creates the matching subclass by reflection and calls parse, which consumes
 * the token through the StreamParser kept in sp before any subclass fields are read. Outgoing
 * messages are built with their constructors and written by addBuffer, where every override calls
 * the base version first so the token precedes the body.
 */
package com.galdalor.screenrecorder.ctrl;

import android.media.AudioFormat;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

//protocol definition
public class MirrorCommand {

    /**
     * Each constant pairs a four-character ASCII name with the subclass that factory instantiates
     * for it; on the wire the name travels in reverse byte order.
     */
    public static enum Type
    {
        MCMD_UNKNOWN        ("????", Unknown.class),
        MCMD_START_MIRROR   ("STAR", StartMirror.class),
        MCMD_VIDEO_DATA     ("VDAT", StreamData.class),
        MCMD_AUDIO_DATA     ("ADAT", AudioData.class);

        private byte[] valToken = new byte[4];
        private String val;
        private Class cls;

        public byte[] toArray()
        {
            return valToken;
        }

        /**
         * Reverses the four bytes at data[offset] and compares the result with each constant's
         * name, undoing the reversal stored in valToken; for example, bytes R,A,T,S give "STAR",
         * so MCMD_START_MIRROR. An unmatched name, or an exception from a too-short array, yields
         * MCMD_UNKNOWN.
         */
        public static Type valueOf(byte[] data, int offset)
        {
            try
            {
                byte[] bytes = new byte[4];
                bytes[0] = data[offset + 3];
                bytes[1] = data[offset + 2];
                bytes[2] = data[offset + 1];
                bytes[3] = data[offset + 0];

                String v = new String(bytes, 0, 4);
                for (Type t : Type.values())
                {
                    if (v.equals(t.val))
                        return t;
                }
            }
            catch (Exception e)
            {
                SGLog.exception(e);
            }

            return Type.MCMD_UNKNOWN;
        }

        Type(String v, Class cls)
        {
            try
            {
                byte[] bytes = v.getBytes("ascii");
                valToken[0] = bytes[3];
                valToken[1] = bytes[2];
                valToken[2] = bytes[1];
                valToken[3] = bytes[0];
            }
            catch (UnsupportedEncodingException e)
            {
            }

            this.val = v;
            this.cls = cls;
        }
    }

    /**
     * Set by parse for decoded messages and by the constructors of outgoing ones; addBuffer
     * dereferences it, so it must be set before writing.
     */
    Type cmd;

    /**
     * Overrides call this first, so sp is positioned just after the token when they read their own
     * fields.
     */
    public void parse(byte[] data, int begin, int dataLen)
    {
        sp = new StreamParser(data, begin, dataLen);
        byte[] _cmd = new byte[4];
        sp.getBytes(_cmd, 0, 4);
        cmd = Type.valueOf(_cmd, 0);
    }

    public void addBuffer(PacketBuffer pb)
    {
        pb.push(cmd.toArray());
    }

    /**
     * The token is looked up at data[begin] and then read again by parse from the same start. An
     * unknown token maps to Unknown, which still parses. Any exception from reflection or parsing
     * is logged with a 32-byte dump and answered with a fresh Unknown that was never parsed, so
     * its cmd and sp stay null.
     */
    public static MirrorCommand factory(byte[] data, int begin, int dataLen)
    {
        try
        {
            Type t = Type.valueOf(data, begin);
            MirrorCommand mc = (MirrorCommand)t.cls.newInstance();

            mc.parse(data, begin, dataLen);

            return mc;
        }
        catch (Exception e1)
        {
            SGLog.msg("parse message failure.");
            SGLog.dump(data, begin, 32);
            SGLog.exception(e1);

            return new Unknown();
        }
    }

    public static class Unknown extends MirrorCommand
    {

    }

    public static class StartMirror extends MirrorCommand
    {
        int w, h;
        int bitrate;
        int fps;

        public StartMirror()
        {
        }

        /**
         * Body after the token: width and height as shorts, then bitrate and frame rate as ints,
         * read in that order.
         */
        public void parse(byte[] data, int begin, int dataLen)
        {
            super.parse(data, begin, dataLen);

            w = sp.nextShort();
            h = sp.nextShort();

            bitrate = sp.nextInt();
            fps = sp.nextInt();
        }
    }

    public static class RspStartMirror extends MirrorCommand
    {

        int screenWidth;
        int screenHeight;

        int videoWidth;
        int videoHeight;
        int videoBitrate;
        boolean haveBframe;

        int audioEncoding;
        int audioChannel;
        int audioSampleRate;
        int phoneType;

        RspStartMirror()
        {

        }

        /**
         * Arguments are not in field order: phoneType comes before the three audio values, so
         * callers must pass it seventh.
         */
        RspStartMirror(
                int screenWidth,
                int screenHeight,
                int videoWidth,
                int videoHeight,
                int videoBitrate,
                boolean haveBframe,
                int phoneType,
                int audioEncoding,
                int audioChannel,
                int audioSampleRate)
        {
            cmd = Type.MCMD_START_MIRROR;

            this.screenWidth  = screenWidth;
            this.screenHeight = screenHeight;

            this.videoWidth   = videoWidth;
            this.videoHeight  = videoHeight;
            this.videoBitrate = videoBitrate;

            this.haveBframe    = haveBframe;
            this.phoneType     = phoneType;
            this.audioChannel  = audioChannel;
            this.audioEncoding = audioEncoding;
            this.audioSampleRate = audioSampleRate;

        }

        @Override
        public void addBuffer(PacketBuffer pb)
        {
            // Body: video width and height as shorts, bitrate, screen width and height as shorts,
            // phoneType, the B-frame flag as an int, then encoding byte, channel byte, a fixed
            // short 16 and the sample rate. Sizes above 32767 wrap in the short cast; for example,
            // 40000 is sent as -25536.
            super.addBuffer(pb);

            pb.push((short)videoWidth);
            pb.push((short)videoHeight);
            pb.push(videoBitrate);

            pb.push((short)screenWidth);
            pb.push((short)screenHeight);

            pb.push(phoneType);
            pb.push(haveBframe ? 1 : 0);

            // Only ENCODING_PCM_16BIT maps to 0, and any other encoding maps to 1; only
            // CHANNEL_OUT_STEREO maps to 2 channels, and any other mask maps to 1.
            byte audioEnc = (byte)(audioEncoding == AudioFormat.ENCODING_PCM_16BIT ? 0 : 1);
            byte audioCh = (byte)(audioChannel == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1);
            int audioSR = audioSampleRate;

            pb.push(audioEnc);
            pb.push(audioCh);
            pb.push((short)16);
            pb.push(audioSR);
        }
    }

    public static class StreamData extends MirrorCommand
    {
        int timeStamp;
        int angle;
        byte[] data = null;
        ByteBuffer bytes;

        int dataSize = 0;

        /**
         * Used by factory for VDAT tokens; StreamData has no parse override, so such an instance
         * holds neither data nor bytes, and addBuffer throws.
         */
        StreamData()
        {
            cmd = Type.MCMD_VIDEO_DATA;
        }

        private void getHeadBuffer(PacketBuffer pb, int totalSize)
        {
            pb.push(timeStamp);
            pb.push(angle);
            pb.push(totalSize);
        }

        private void addHeader(PacketBuffer pb, ByteBuffer bytes)
        {
            Object[] head = null;
            int headLen = head.length;
            int dataLen = bytes.remaining();
            int totalSize = dataLen + headLen;
            dataSize = totalSize;

            data[headLen + 0] = (byte)(dataLen & 0xff);
            data[headLen + 1] = (byte)((dataLen >> 8) & 0xff);
            data[headLen + 2] = (byte)((dataLen >> 16) & 0xff);
            data[headLen + 3] = (byte)((dataLen >> 24) & 0xff);

            data[0] = (byte)(totalSize & 0xff);
            data[1] = (byte)((totalSize >> 8) & 0xff);
            data[2] = (byte)((totalSize >> 16) & 0xff);
            data[3] = (byte)((totalSize >> 24) & 0xff);

            bytes.get(data, headLen + 4, bytes.remaining());
        }

        /**
         * Keeps a reference to the caller's buffer; whatever remains in it when addBuffer runs
         * becomes the payload.
         */
        public StreamData(ByteBuffer bytes, int angle)
        {
            cmd = Type.MCMD_VIDEO_DATA;
            this.angle = angle;
            // The int cast keeps only the low 32 bits of the millisecond clock, so values can be
            // negative and wrap about every 49.7 days.
            timeStamp = (int)System.currentTimeMillis();

            this.bytes = bytes;
            data = null;
        }

        public StreamData(byte[] data, int off, int len, int angle)
        {
            this.angle = angle;
            cmd = Type.MCMD_VIDEO_DATA;
            timeStamp = (int)System.currentTimeMillis();

            this.data = new byte[len];
            bytes = null;

            System.arraycopy(data, off, this.data, 0, len);
        }

        @Override
        public void addBuffer(PacketBuffer pb)
        {
            // Body: timestamp, angle, int payload length, then the payload; a copied array takes
            // precedence over a buffer.
            super.addBuffer(pb);

            pb.push(timeStamp);
            pb.push(angle);

            if (data != null)
            {
                pb.push(data.length);
                pb.push(data, 0, data.length);
            }
            else
            if (bytes != null)
            {
                pb.push(bytes.remaining());
                pb.push(bytes);
            }
            else
            {
                throw new RuntimeException("Both data and bytes is null");
            }
        }
    }

    public static class AudioData extends MirrorCommand
    {
        /**
         * Used by factory for ADAT tokens; with no parse override its data stays null, so
         * addBuffer on it throws.
         */
        AudioData()
        {
            cmd = Type.MCMD_AUDIO_DATA;
        }

        public AudioData(byte[] data, int off, int len)
        {
            this();

            this.timeStamp = (int)System.currentTimeMillis();
            this.data = new byte[len];
            System.arraycopy(data, off, this.data, 0, len);
        }


        byte[] data = null;
        int timeStamp;

        @Override
        public void addBuffer(PacketBuffer pb)
        {
            // Same framing as StreamData but without an angle field.
            super.addBuffer(pb);
            pb.push(timeStamp);

            if (data == null)
            {
                throw new RuntimeException("AudioData Both data and bytes is null");
            }

            pb.push(data.length);
            pb.push(data, 0, data.length);
        }
    }

    protected StreamParser sp = null;
}
