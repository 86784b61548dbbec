/*
 * Stand-in for the phone's hardware H.264 encoder: Robolectric's MediaCodec shadow gives no stream.
 * This one reports an output format that carries the stream's parameter sets (csd-0 with an SPS,
 * csd-1 with a PPS, each after a start code), as an encoder does before its first frame; it gives
 * no frames. Its codec info is that of a plain H.264 encoder that takes a surface.
 */
package com.galdalor.stubs;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowAvcEncoder extends ShadowMediaCodec {

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        return MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(new int[]{CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new CodecProfileLevel[0]).build())
                .build();
    }

    @Implementation
    @Override
    protected MediaFormat getOutputFormat() {
        MediaFormat format = super.getOutputFormat();
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME)) && !format.containsKey("csd-0")) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Baseline profile, level 4.0; the size in macroblocks after the profile bytes.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 66, 0, 40,
                    (byte) ((width + 15) / 16), (byte) ((height + 15) / 16)}));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        }
        return format;
    }
}
