/*
 * Feeds hand-built frames and messages to the link's parsers and checks how they are classified
 * and decoded. frame puts a 16-byte little-endian header in front of a payload, and
 * ClientMessage20's factory and channel checks sort the result. ClientMessage.StreamData is
 * checked for the video header it writes, and MSGPacket.factory for the glasses' status bits.
 */
package com.galdalor.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdalor.glasses.AppRunner;
import com.galdalor.screenrecorder.ctrl.ClientMessage;
import com.galdalor.screenrecorder.ctrl.ClientMessage20;
import com.galdalor.screenrecorder.msg.MSGPacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The link frames and messages the app must take or reject. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    @After
    public void tearDown() {
        AppRunner.reset();
    }

    private static byte[] frame(String tag, byte[] payload) {
        // Tag bytes are written in reverse, so "SYNC" is stored as C, N, Y, S; only the first four
        // characters are used, and the tag must have at least four.
        byte[] t = tag.getBytes();
        // The first field is the whole frame length, header included: a 4-byte payload gives 20.
        return ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putInt(16 + payload.length)
                .put(new byte[]{t[3], t[2], t[1], t[0]}).putInt(0x1234).putInt(0).put(payload).array();
    }

    @Test
    public void framesWithABadSizeOrAnUnknownTagBecomeUnknown() {
        // The APP_ payload's own length field says 500 while only 2 bytes follow, so the factory
        // must give Unknown.
        byte[] tooLong = frame("APP_", ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(500).put(new byte[2]).array());
        assertTrue(ClientMessage20.factory(tooLong, 0, tooLong.length) instanceof ClientMessage20.Unknown);
        // A negative length in a FILE payload must also give Unknown, as must a tag the factory
        // does not know.
        byte[] negative = frame("FILE", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(-8).putInt(0).array());
        assertTrue(ClientMessage20.factory(negative, 0, negative.length) instanceof ClientMessage20.Unknown);
        byte[] unknown = frame("ABCD", new byte[4]);
        assertTrue(ClientMessage20.factory(unknown, 0, unknown.length) instanceof ClientMessage20.Unknown);
        // With a length of 2 and exactly two bytes after it, the same tag parses as APPChannel.
        byte[] app = frame("APP_", ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(2).put(new byte[]{1, (byte) 0x81}).array());
        assertTrue(ClientMessage20.factory(app, 0, app.length) instanceof ClientMessage20.APPChannel);
    }

    @Test
    public void syncVersionTwoOrMoreIsProtocolTwo() {
        // The payload starts with the version as a little-endian short: 2 counts as protocol 2.0,
        // and 1 does not.
        byte[] v2 = frame("SYNC", ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 2).array());
        byte[] v1 = frame("SYNC", ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).array());
        assertTrue(ClientMessage20.SyncChannel.isProtocol20(v2, 0, v2.length));
        assertFalse(ClientMessage20.SyncChannel.isProtocol20(v1, 0, v1.length));
    }

    @Test
    public void liveFramesAreToldFromTheOthers() {
        byte[] live = frame("LIVE", new byte[4]);
        byte[] sync = frame("SYNC", new byte[9]);
        // isLiveMessage reads the frame from offset 0 and must accept only the LIVE tag.
        assertTrue(ClientMessage20.LiveChannel.isLiveMessage(live, 0));
        assertFalse(ClientMessage20.LiveChannel.isLiveMessage(sync, 0));
    }

    @Test
    public void videoPacketsCarryTheirOwnSizeWhateverTheFrameLength() {
        ClientMessage.StreamData portrait = new ClientMessage.StreamData(ByteBuffer.wrap(new byte[100]), 720, 1280, 30);
        // The portrait packet's buffer is recycled first, so the landscape packet's header must
        // hold its own size and rate even if that buffer is reused.
        ClientMessage.StreamData.recycle((byte[]) AppRunner.get(portrait, "data"));
        ClientMessage.StreamData landscape = new ClientMessage.StreamData(ByteBuffer.wrap(new byte[100]), 1280, 720, 25);
        ByteBuffer header = ByteBuffer.wrap((byte[]) AppRunner.get(landscape, "data")).order(ByteOrder.LITTLE_ENDIAN);
        // Width, height and frame rate sit at header offsets 16, 20 and 24.
        assertEquals(1280, header.getInt(16));
        assertEquals(720, header.getInt(20));
        assertEquals(25, header.getInt(24));

        // A 2 MiB keyframe must still fit: dataSize is the 32-byte header plus the frame,
        // 2,097,152 + 32 = 2,097,184.
        byte[] keyframe = new byte[2 * 1024 * 1024];
        ClientMessage.StreamData big = new ClientMessage.StreamData(ByteBuffer.wrap(keyframe), 1280, 720, 30);
        assertEquals(32 + keyframe.length, (int) (Integer) AppRunner.get(big, "dataSize"));
    }

    @Test
    public void liveInfoBitsGiveTheGlassesState() {
        // length byte, LIVE response type, seven status bytes
        byte[] live = {8, (byte) 0x80, 0, 0, (byte) ((1 << 2) | (2 << 3)), 0, 0, (byte) ((1 << 6) | (1 << 7)), 2};
        // Status byte 4 here is 4 | 16 = 20, byte 7 is 0x40 | 0x80 = 0xC0, and the last byte is 2;
        // the asserted fields are what the parser must read from those bits.
        MSGPacket.LiveInfoRsp state = (MSGPacket.LiveInfoRsp) MSGPacket.factory(live, 0, live.length);
        assertTrue(state.isOnCharge);
        assertEquals(2, state.batteryLevel);
        assertTrue(state.isGlassesOnline);
        assertTrue(state.isGlassesDfuMode);
        assertFalse(state.isAudioBLEConn);
        assertEquals(2, state.glassesBoardID);
    }
}
