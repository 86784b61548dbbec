/*
 * Runs the phone side of a screen-mirroring link through one control thread, which takes CCMessage
 * items from an unbounded queue and handles them one at a time: link registration, incoming
 * packets, queued writes, projection changes and listener changes. Incoming bytes enter through
 * dataDeliver, which detects protocol 1 or 2, parses them and queues the result;
 * handlerChannelData then answers the sync, keep-alive, touch, app and file-transfer channels. A
 * StartMirror command sends the reply and starts a ScreenRecorder thread, which encodes a virtual
 * display with MediaCodec and pushes its output through feedVideo and ioSend to the registered
 * IOTranslationIfc. Firmware upgrades are served by answering the device's open, info, read and
 * close file requests, each target watched by its own timer. setContext must be called once before
 * use, because it starts the control thread.
 */
package com.galdalor.screenrecorder.ctrl;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.util.Range;
import android.view.Surface;

import com.galdalor.sagevt.ApkIO;
import com.galdalor.sagevt.IOInterface;
import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.screenrecorder.ble.BlueAudioManager;
import com.galdalor.screenrecorder.msg.MsgProcessing;
import com.galdalor.screenrecorder.service.ScreenRecordService;
import com.galdalor.screenrecorder.util.Hex2Bin;
import com.galdalor.screenrecorder.util.PhoneScreenUtil;
import com.galdalor.screenrecorder.util.StorageUtils;
import com.galdalor.screenrecorder.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton thread: run() is the consumer of messageQueue, and most public methods only post
 * messages to it so that state changes happen on this thread.
 */
public class CtrlCenter extends Thread{

    /**
     * Audio parameters. The sample rate is also sent to the device inside every RspStartMirror
     * reply.
     */
    public static final int AUDIO_SAMPLE_RATE = 44100;
    public static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_STEREO;
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    //横竖屏 屏幕宽高
    private int verticalScreenWidth ;
    /**
     * After init() the width field holds the longer screen side and this one the shorter, whatever
     * the orientation at start-up; both go into the RspStartMirror reply.
     */
    private int verticalScreenHeight;

    /**
     * Kinds of work posted to messageQueue; run() dispatches each to one handler method.
     */
    private enum CCMessageType
    {
        WAKE_UP,

        IO_SEND,

        DELIVER_DATA,

        REGISTER_IO,
        UNREGISTER_IO,

        REGISTER_PROJECTION,
        UNREGISTER_PROJECTION,

        REGISTER_IO_STATE_LISTENER,
        UNREGISTER_IO_STATE_LISTENER,

        REGISTER_RECORDER_STATE_LISTENER,
        UNREGISTER_RECORDER_STATE_LISTENER,


    }

    /**
     * One queued unit of work; args holds the handler's parameters in the order that handler casts
     * them, for example IO_SEND carries buffer, offset and length.
     */
    private class CCMessage
    {
        CCMessageType type;
        Object[] args;

        CCMessage(CCMessageType t, Object...arg)
        {
            type = t;
            args = arg;
        }

        public String toString()
        {
            if(args == null || args.length == 0) return type + ", no args";
            return type + " args.length:"+ args.length;
        }
    }

    /**
     * Estimates frames per second from the time between calls, smoothed by an exponential moving
     * average.
     */
    static class FPSCalc
    {
        private long lastTime = 0;
        /**
         * These two fields are static, so every FPSCalc instance feeds and reads the same frame
         * count and running average.
         */
        private static int frameCout = 0;
        private static float avgDiration = 0;
        private int fps = 0;


        int getFps(){
            return fps;
        }

        /**
         * Call once per frame. The first call on an instance only records the time and returns 0;
         * later calls blend the new gap into the average and return 1000 divided by the average
         * gap in milliseconds.
         */
        int calc(){
            long curTime = System.currentTimeMillis();
            long duration = curTime - lastTime;

            if(lastTime == 0) {
                lastTime = System.currentTimeMillis();
                return 0;
            }
            else
                lastTime = System.currentTimeMillis();

            frameCout++;
            if (frameCout == 1) //init
                avgDiration = duration;
            else {
                avgDiration = avgDiration*0.99f + duration*0.01f;    //new value avg decay
            }

            // Example: an average gap of 20 ms gives 1 / 20 * 1000 = 50 fps. Each new gap moves
            // the average by only 1%, so a single slow frame barely changes the result.
            fps = (int)(1.0f/avgDiration * 1000);

            return fps;
        }

    }

    /**
     * Preset capture sizes with four bitrates, chosen by a quality index from 0 to 3, and a frame
     * rate. Enum constants are single shared instances, so the width and height swaps and the
     * manual settings written later stay in the constant for the rest of the process.
     */
    public enum VideoLevel
    {
        standard_definition(1024, 576, 3000000, 5000000, 7000000, 10000000, 30),
        high_definition(1280, 720, 8000000, 15000000, 24000000, 30000000, 30),
        super_definition(1920, 1080, 25000000, 30000000, 35000000, 40000000, 30),
        /**
         * Starts as all -1; setManualResolution fills in its size, bitrates and fps before it is
         * used.
         */
        manual_definition(-1, -1, -1, -1, -1, -1, -1);


        VideoLevel(int w, int h, int br1, int br2, int br3, int br4, int fps){
           width = w;
           height = h;
           bitrate[0] = br1;
           bitrate[1] = br2;
           bitrate[2] = br3;
           bitrate[3] = br4;

           this.fps = fps;
        }

        private int [] bitrate = new int[4];
        public int width, height;
        public int fps;
        /**
         * Returns the bitrate for quality 0 to 3. Any other value is logged and falls back to
         * index 1; for example high_definition with quality 5 gives 15,000,000.
         */
        public int getBitrate(int quality)
        {
            if(quality < 0 || quality > 3) {
                SGLog.msg("error quality: "+quality);
                return bitrate[1];
            }

            return bitrate[quality];
        }
    }

    /**
     * Transport the link runs over. Only TYPE_AOA changes behaviour here, because it also hooks
     * the TCP proxy to the link.
     */
    public enum IOType
    {
        TYPE_UNKNOWN,
        TYPE_NET,
        TYPE_ADB,
        TYPE_AOA,
    }

    /**
     * Told when a link is registered or unregistered. A listener added while a link is already up
     * gets onConnected at once.
     */
    public interface OnIOStateListener
    {
        void onConnected();
        void onDisconnected();
    }

    /**
     * Read and changed under its own lock, because the recorder thread and the control thread both
     * iterate listener lists.
     */
    private LinkedList<OnIOStateListener> ioStateListeners = new LinkedList<>();

    public interface OnRecorderStateListener
    {
        void onStart();
        void onStop();
    }

    private LinkedList<OnRecorderStateListener> recorderStateListeners = new LinkedList<>();

    /**
     * The registered transport. Every outgoing packet is written through ioSend on it, and the int
     * result is only used by the TCP proxy hook.
     */
    public interface IOTranslationIfc
    {
        int ioSend(byte[] buf, int off, int length);
    }

    public interface DeviceLogListener {
        void onReceive(String log);
    }

    private Context context = null;
    private ApkIO apkIO;
    private TcpProxy tcpProxy;
    private NetHelper netHelper = null;
    private ScreenRecorder recorder = null;
    private byte[] avcData = null;
    private VideoLevel videoLevel = null;
    private MediaProjection mediaProjection = null;
    private IOTranslationIfc io = null;
    /**
     * Set to true once a StartMirror reply has been sent and back to false when the link is
     * unregistered. ScreenRecorder.run refuses to start while it is false.
     */
    private volatile boolean isIOReady = false;
    private IOType ioType = null;
    /**
     * -1 until the first packet shows which protocol the device speaks; then 1 or 2. A sync on
     * protocol 2 also sets it to 2. Unregistering the link resets it.
     */
    private int protocolVersion = -1;
    /**
     * Unbounded, so offer() never blocks the posting thread and message order is the order of
     * posting.
     */
    private LinkedBlockingQueue<CCMessage> messageQueue = new LinkedBlockingQueue<>();
    /**
     * Starts at -1, so the first orientation poll always counts as a change. The value is also
     * tagged onto every protocol-2 video packet.
     */
    private int lastAngle = -1;

    /**
     * Set to true when a protocol-2 sync arrives and cleared when the link goes away.
     */
    private boolean isSyncChannel = false;
    private volatile boolean deviceIsHaveBLE = false;
    //是否是新协议版本
    private boolean isNewDevVer = false;

    private FileHelp arUpgradeFileHelp;
    private WriteFirmwareToDeviceInterface writeFirmwareToARDeviceInterface;
    private String arUpgradeFileName;
    /**
     * Random id, 0 to 999, handed to the device when it opens the AR firmware file. Later info,
     * read and close requests are matched to a target by this id.
     */
    private int arUpgradeFileId =  0;
    private Timer arUpgradeTimer;
    /**
     * Refreshed at each file-transfer step; the AR watchdog timer counts ticks where this is more
     * than a second old.
     */
    private long arUpgradeTime = 0;
    private int arTimeCount = 0;

    private FileHelp acbUpgradeFileHelp;
    private WriteFirmwareToDeviceInterface writeFirmwareToACBDeviceInterface;
    private String acbUpgradeFileName;
    private Timer acbUpgradeTimer;
    private int acbUpgradeFileId =  0;
    private long acbUpgradeTime = 0;
    private int acbTimeCount = 0;

    private WriteFirmwareToDeviceInterface writeFirmwareToRXBlueDeviceInterface;
    private Timer rxBlueUpgradeTimer;
    private long rxBlueUpgradeTime = 0;
    private int rxBlueTimeCount = 0;
    private boolean isLandscape = false;
    private int vinfoMagic = 0;
    private int landscapeIndex = 0;
    private long mirrorStartTime = 0;

    public BlueAudioManager blueAudioManager;

    /**
     * 采集音频任务
     */
    public BlueAudioManager getBlueAudioManager() {
        // Created on first use with the context given to setContext, so calling this before
        // setContext passes a null context.
        if (blueAudioManager == null) {
            blueAudioManager = new BlueAudioManager(context);
        }
        return blueAudioManager;
    }

    public interface RequestProjectionInterface
    {
        void requestProjection();
    }

    private RequestProjectionInterface requestProjectionInterface;
    private WifiDisplayStateInterface wifiDisplayStateInterface;
    private DeviceLogListener deviceLogListener = null;

    /**
     * 获取协议版本
     */
    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    private static CtrlCenter instance = null;
    /**
     * Creates the instance on the first call. setContext must still be called before the control
     * thread runs.
     */
    public static CtrlCenter getInstance()
    {
        if(instance == null){
            instance = new CtrlCenter();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private CtrlCenter(){
    }

    /**
     * Sends a rotation command whenever the screen angle differs from the last one seen, whatever
     * the protocol version, then records the new angle.
     */
    private void handlerWakeup(CCMessage msg)
    {
        int angle = PhoneScreenUtil.getScreenAngle();
        if(lastAngle != angle)
        {
            SGLog.msg("current orientation angle="+angle);
            sendSetRotation(angle);
            lastAngle = angle;
        }
    }

    /**
     * Message loop: take() blocks until work arrives, and each message is handled fully before the
     * next, so the handlers never run at the same time on this thread. An interrupt ends the loop
     * quietly; any other exception is logged and rethrown, which ends the thread.
     */
    @Override
    public void run() {
        this.setName("CtrlCenter task");

        try{
            while (true){
                CCMessage msg = messageQueue.take();

                switch (msg.type){
                    case WAKE_UP:
                        handlerWakeup(msg);
                        break;
                    case REGISTER_IO:
                        handlerRegisterIO(msg);
                        break;
                    case UNREGISTER_IO:
                        handlerUnregisterIOTranslationIfc(msg);
                        break;

                    case IO_SEND:
                        handlerSendAsync(msg);
                        break;
                    case DELIVER_DATA:
                        handlerDeliver(msg);
                        break;


                    case REGISTER_PROJECTION:
                        handlerRegisterProjection(msg);
                        break;
                    case UNREGISTER_PROJECTION:
                        handlerUnregisterProjection(msg);
                        break;
                    case REGISTER_IO_STATE_LISTENER:
                        handlerRegisterIOStateListener(msg);
                        break;
                    case UNREGISTER_IO_STATE_LISTENER:
                        handlerUnregisterIOStateListener(msg);
                        break;
                    case REGISTER_RECORDER_STATE_LISTENER:
                        handlerRegisterRecorderStateListener(msg);
                        break;
                    case UNREGISTER_RECORDER_STATE_LISTENER:
                        handlerUnregisterRecorderStateListener(msg);
                    default:
                        break;


                }

            }

        }catch (InterruptedException e){

        }catch (Exception e){
            // After this point nothing drains messageQueue any more, so later posts pile up
            // unhandled.
            SGLog.msg("ctrlcenter exit unexpect");
            SGLog.exception(e);
            throw new RuntimeException("ctrlcenter exit unexpect");
        }

    }

    /**
     * Called from the recorder thread for each encoded chunk. Protocol 2 wraps the data in a
     * mirror-channel packet tagged with the current angle and recycles the packet after the write.
     * Protocol 1 frames it with the current videoLevel size and fps, so videoLevel must be set on
     * that path.
     */
    public void feedVideo(ByteBuffer buffer)
    {
        if(protocolVersion == 2){
            //协议20 视频数据发送
            MirrorCommand.StreamData streamData = new MirrorCommand.StreamData(buffer, lastAngle);
            PacketBuffer pbuf = new ClientMessage20.MirrorChannel(streamData).toPacket();
            ioSend(pbuf.array(), 0, pbuf.size());
            pbuf.recycle();
            return;
        }
        ClientMessage.StreamData streamData = new ClientMessage.StreamData(buffer,videoLevel.width, videoLevel.height, videoLevel.fps);
        ioSend(streamData.getPacketArray(), 0, streamData.getPacketSize());
    }

    /**
     * Same framing as the ByteBuffer version, but for a whole byte array. The recorder uses it to
     * send the codec setup data built from csd-0 and csd-1.
     */
    public void feedVideo(byte[] buffer)
    {
        if(protocolVersion == 2){
            MirrorCommand.StreamData streamData = new MirrorCommand.StreamData(buffer, 0, buffer.length, lastAngle);
            PacketBuffer pbuf = new ClientMessage20.MirrorChannel(streamData).toPacket();
            ioSend(pbuf.array(), 0, pbuf.size());
            pbuf.recycle();
            return;
        }

        ClientMessage.StreamData streamData = new ClientMessage.StreamData(buffer,0, buffer.length, videoLevel.width, videoLevel.height, videoLevel.fps);
        ioSend(streamData.getPacketArray(), 0, streamData.getPacketSize());
    }


    /**
     * Audio is framed only in the protocol-2 mirror channel, whatever protocolVersion is.
     */
    public void feedAudio(byte[] buffer)
    {
        MirrorCommand.AudioData audioData = new MirrorCommand.AudioData(buffer,0, buffer.length);
        PacketBuffer pbuf = new ClientMessage20.MirrorChannel(audioData).toPacket();
        ioSend(pbuf.array(), 0, pbuf.size());
        pbuf.recycle();
    }

    /**
     * Must be called once: it builds the proxies and starts this thread, and starting a Java
     * Thread a second time throws IllegalThreadStateException.
     */
    public void setContext(Context ctx)
    {
        context = ctx;
        instance.init();
        instance.start();
    }

    /**
     * Creates a new TcpProxy on each call but starts NetHelper only once. It also records the
     * screen size and starts a background thread that polls the orientation.
     */
    private synchronized void init(){
        tcpProxy = new TcpProxy();

        if(netHelper == null){
            netHelper = new NetHelper(this);
            netHelper.start();
        }

        // Stores the long side as width; for example, a 1080 x 2400 screen is stored as 2400 x
        // 1080.
        verticalScreenWidth = PhoneScreenUtil.getScreenWidth();
        verticalScreenHeight = PhoneScreenUtil.getScreenHeight();
        if(verticalScreenWidth < verticalScreenHeight){
            int change = verticalScreenWidth;
            verticalScreenWidth = verticalScreenHeight;
            verticalScreenHeight = change;
        }

        // Polls the screen angle once a second and keeps lastAngle current. The loop ends only
        // when the thread is interrupted during its sleep.
        Thread t = new Thread()
        {
            @Override
            public void run() {
                this.setName("ctrlCenter timer worker.");
                while (true){
                    try {
                        int angle = PhoneScreenUtil.getScreenAngle();
                        if(lastAngle != angle){
                            SGLog.msg("current orientation angle="+angle);

                            // Only protocol 1 gets an explicit rotation command here. Protocol 2
                            // learns the angle from the tag on each stream packet and from
                            // statrtSwitchScreen.
                            if(protocolVersion == 1){
                                sendSetRotation(angle);
                            }

                            lastAngle = angle;
                        }

                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };

        t.start();
    }


    /**
     * Sends the low 32 bits of the current millisecond clock as a protocol-1 Test packet, so the
     * device can echo it back and a round trip can be measured.
     */
    private void testLatency(){
        int tm = (int)System.currentTimeMillis();
        byte [] arr = new byte[4];
        int offset = 0;
        // Little-endian packing. Example: 0x01020304 becomes the bytes 04 03 02 01.
        arr[offset++] = (byte)(tm>>0&0xff);
        arr[offset++] = (byte)(tm>>8&0xff);
        arr[offset++] = (byte)(tm>>16&0xff);
        arr[offset++] = (byte)(tm>>24&0xff);

        PacketBuffer buffer = new ClientMessage.Test(0, arr).toBuffer();
        ioSend(buffer.array(), 0, buffer.size());
    }


    /**
     * Matches Build.MODEL after removing spaces against two fixed model strings; the result is
     * passed as a flag in RspStartMirror.
     */
    private boolean isMI9()
    {
        String model = android.os.Build.MODEL;
        model = model.replace(" ", "");
        return model.equals("MI9") || model.equals("MI9TransparentEdition");
    }

    //    升级设备固件
    public void sendUpgradeRequest(String filename) {
        // Queued rather than written directly, so the bytes go out on the control thread in order
        // with other queued writes.
        PacketBuffer buffer = new ClientMessage.UpgradeRequest(filename).toBuffer();
        ioSendAsync(buffer.array(), 0, buffer.size());
    }

    //    升级设备固件
    public void sendUpgradePatchRequest(String filename) {
        PacketBuffer buffer = new ClientMessage.UpgradePatchRequest(filename).toBuffer();
        ioSendAsync(buffer.array(), 0, buffer.size());
    }

    //  通知终端屏幕旋转
    public void sendSetRotation(int orientation ) {
        // Also queued. The orientation value is sent as given, for example 90 for a landscape
        // angle.
        PacketBuffer buffer = new ClientMessage.SetRotation(orientation).toBuffer();
        ioSendAsync(buffer.array(), 0, buffer.size());
    }


    /**
     * Fills manual_definition. If any of w, h or bitrate is -1, the size is derived from the
     * screen. Otherwise the given width is kept, the height follows the screen's aspect ratio, and
     * the given bitrate is used for all four quality slots.
     */
    private void setManualResolution(int w, int h , int bitrate, int fps){
        SGLog.msg("manual  w=="+w+",  h=="+h);
        if(w == -1 || h == -1 || (bitrate == -1)){
            int w1 = PhoneScreenUtil.getScreenWidth();
            int h1 = PhoneScreenUtil.getScreenHeight();
            // keep the long side as width.
            if(w1 <= h1){
                int tmp = h1;
                h1 = w1;
                w1 = tmp;
            }
            float base, ratio = (float)w1 / h1;

            int outputWidth, outputHeight;

            // Example: a 2400 x 1080 screen has ratio 2.22, which is over 16:9, so the output is
            // 1024 x 460. A 1600 x 1200 screen has ratio 1.33, so the output is 768 x 576.
            if(ratio > 16.f /9){
                // wider than 16:9, limit the width.
                base = 1024.f;
                outputWidth = (int) base;
                outputHeight = (int) (base / ratio);
            }else{
                // otherwise limit the height.
                base = 576.f;
                outputWidth = (int) (base * ratio);
                outputHeight = (int) base;
            }

            // Rounds up to a multiple of 32: (460 + 31) & ~31 = 480, while 1024 stays 1024.
            videoLevel.width = (outputWidth + 31)&(~31);
            videoLevel.height = (outputHeight + 31)&(~31);

            videoLevel.bitrate[0] = 12000000;
            videoLevel.bitrate[1] = 12000000;
            videoLevel.bitrate[2] = 12000000;
            videoLevel.bitrate[3] = 12000000;
        }else{
            int w1 = PhoneScreenUtil.getScreenWidth();
            int h1 = PhoneScreenUtil.getScreenHeight();
            // Short side over long side, whatever the orientation. Example: a 1080 x 2400 screen
            // gives 0.45, so w = 1280 yields a height of 576, and both are already multiples of
            // 32.
            float sacle = w1 < h1 ? (float)w1 / h1 : h1 / (float)w1;
            int height = (int) (w * sacle);

            SGLog.msg("########vh: "+height+" vw:"+w);

            videoLevel.width = (w + 31)&(~31);
            videoLevel.height = (height + 31)&(~31);

            videoLevel.bitrate[0] = bitrate;
            videoLevel.bitrate[1] = bitrate;
            videoLevel.bitrate[2] = bitrate;
            videoLevel.bitrate[3] = bitrate;
        }

        videoLevel.fps = fps;
        SGLog.msg("manual videoLevel, height: " + videoLevel.width +" width: " + videoLevel.height+",fps=="+fps);
    }

    /**
     * Runs on the control thread; dataDeliver has already parsed the packet into args[0].
     */
    private void handlerDeliver(CCMessage msg)
    {
        handlerChannelData((ClientMessage20) msg.args[0]);
    }

    /**
     * Handles mirror-channel commands from the device. StartMirror picks the video level, fits it
     * to the current orientation and starts encoding; StreamData acknowledgements are only logged.
     */
    private void processMirrorChannelData(ClientMessage20.MirrorChannel mirrorChannelData)
    {
   
            if(mirrorChannelData.mirrorCommand instanceof MirrorCommand.StartMirror)
            {
                SGLog.msg("sync done, start recorder.");
                MirrorCommand.StartMirror mirror = (MirrorCommand.StartMirror) mirrorChannelData.mirrorCommand;
                  // The device requests a manual size only when width, height and bitrate are all
                  // given (not -1); otherwise the 1280 x 720 preset is used.
                  if(mirror.w != -1 && mirror.h != -1 && mirror.bitrate != -1){
                    videoLevel = VideoLevel.manual_definition;
                    setManualResolution(mirror.w, mirror.h, mirror.bitrate, mirror.fps);
                }else{
                    videoLevel = VideoLevel.high_definition;
                }

                {
                    int angle = PhoneScreenUtil.getScreenAngle();
                    // This one model string is forced to be treated as landscape (angle 90)
                    // whatever the sensor reports.
                    if(Build.MODEL.equals("ZKTeco")){
                        angle = 90;
                    }
                    // 0 and 180 mean portrait, so width must be the smaller side; any other angle
                    // means landscape. Example: high_definition 1280 x 720 at angle 0 becomes 720
                    // x 1280.
                    if(angle == 0 || angle == 180)
                    {
                        isLandscape = false;
                        if(videoLevel.width > videoLevel.height)
                        {
                            int change = videoLevel.width;
                            videoLevel.width = videoLevel.height;
                            videoLevel.height = change;
                        }
                    }else
                    {
                        isLandscape = true;
                        if(videoLevel.width < videoLevel.height)
                        {
                            int change = videoLevel.width;
                            videoLevel.width = videoLevel.height;
                            videoLevel.height = change;
                        }
                    }

                }
                
                // Sends the reply and starts the encoder. vinfoMagic is cleared after the recorder
                // has started.
                startMirrorRecorder();
                vinfoMagic = 0;
            }else if(mirrorChannelData.mirrorCommand instanceof MirrorCommand.StreamData){
                SGLog.msg("got stream data ack.");

            }else{
                // A command this phone does not know is passed over; the link goes on.
                SGLog.msg("unknown mirror channel data: "+mirrorChannelData.mirrorCommand);
            }
    }

    /**
     * The reply must go out before isIOReady is set, and isIOReady must be set before the new
     * ScreenRecorder starts, because its run() throws when IO is not ready.
     */
    private void startMirrorRecorder() {

        // create recorder task.没启动启动一个推流任务
        int quality = MirrorPreferenceHelper.getQuality();
        // Sends the screen size (long side first), the encode size, the bitrate for the saved
        // quality, the model flag, fixed values and the audio sample rate.
        MirrorCommand.RspStartMirror rspStartMirror = new MirrorCommand.RspStartMirror(verticalScreenWidth, verticalScreenHeight, videoLevel.width, videoLevel.height, videoLevel.getBitrate(quality), isMI9(),0, 2, 12, AUDIO_SAMPLE_RATE);
        ioSend(new ClientMessage20.MirrorChannel(rspStartMirror).toPacket());

        isIOReady = true;


        // Any running recorder is stopped first; its interrupt() waits up to about two seconds for
        // the encoder thread to finish.
        if(recorder != null)
        {
            recorder.interrupt();
            recorder = null;
            SGLog.msg("##FIXME!!! Recorder already running.");
        }

        recorder = new ScreenRecorder();
        recorder.start();
    }

    //打印约定的USB链接
    private void dumpSync(ClientMessage20.SyncChannel sync){
        SGLog.msg("magic : 0x"+Integer.toHexString(sync.magic));
        SGLog.msg("pid   : "+sync.pid);
        SGLog.msg("vid   : "+sync.vid);
        SGLog.msg("prover: "+sync.softVer);
        SGLog.msg("ver   : "+sync.version);
    }

    public boolean isSyncChannel(){
        return isSyncChannel;
    }

    public boolean getIsHaveBle(){
        return deviceIsHaveBLE;
    }

    /**
     * Dispatches one parsed protocol-2 packet by channel type. Sync, keep-alive and file requests
     * are answered here; touch, app and log data go to their consumers.
     */
    private void handlerChannelData(ClientMessage20 data)
    {
        if(data instanceof ClientMessage20.SyncChannel)
        {
            //协议同步
            ClientMessage20.SyncChannel backVersion,version = (ClientMessage20.SyncChannel) data;
            // Device sync versions above 2 mark a newer device, which makes the encoder cap its
            // input at the level's fps instead of 50.
            if(version.version > 2) {
                isNewDevVer = true;
            }else{
                isNewDevVer = false;
            }
            isSyncChannel = true;
            dumpSync(version);
            // The reply always announces version 2 and echoes the device's magic in value, so the
            // device can pair the reply with its own sync.
            backVersion = new ClientMessage20.SyncChannel((short)0, (short)1, (short)1);
            backVersion.version = 2;
            backVersion.value = version.magic;
            PacketBuffer buffer = backVersion.toPacket();
            SGLog.msg("reply sync magic: 0x"+Integer.toHexString(backVersion.magic));
            // Set before the reply is written, so any packet handled after this one is parsed as
            // protocol 2.
            protocolVersion = 2;
            ioSend(buffer.array(), 0, buffer.size());
            //发送同步信息
            MsgProcessing.getInstance().sendUSBSyncInfo();
        }else if(data instanceof ClientMessage20.MirrorChannel){

            ClientMessage20.MirrorChannel mirrorChannelData = (ClientMessage20.MirrorChannel) data;
            processMirrorChannelData(mirrorChannelData);

        }else if(data instanceof ClientMessage20.TcpChannel)
        {
            ClientMessage20.TcpChannel tcpChannel = (ClientMessage20.TcpChannel) data;
            if(tcpProxy != null)
                tcpProxy.setCmdV2(tcpChannel);
            else
                SGLog.msg("FIXME!!! tcp proxy is null");
        }else if(data instanceof ClientMessage20.LiveChannel){
            // Keep-alive: the packet's magic is echoed straight back in value.
            int numMagic = data.magic;
            ClientMessage20.LiveChannel resp = new ClientMessage20.LiveChannel();
            resp.value = numMagic;
            ioSend(resp.toPacket());

        }else if(data instanceof ClientMessage20.LogChannel){
            // Log data is decoded with the platform default charset and passed on only when a
            // listener is registered.
            if(deviceLogListener != null) {
                ClientMessage20.LogChannel logChannel = (ClientMessage20.LogChannel) data;
                String logContent;
                try {
                    logContent = new String (logChannel.data,0,logChannel.data.length);
                    deviceLogListener.onReceive(logContent);
                }catch (Exception e){
                    SGLog.exception(e);
                }
            }
        }else if(data instanceof ClientMessage20.TouchChannel){
            ClientMessage20.TouchChannel touchChannel = (ClientMessage20.TouchChannel)data;


            // The touch client is created lazily on the first touch and kept in opt for later
            // touches until deleteClient clears it.
            if(opt == null){
                SGLog.msg("connect to adb channel");
                if(apkIO == null)
                    apkIO = new ApkIO();
                opt = apkIO.newClientInstance();
            }

            //发送屏幕点击事件消息
            if( opt != null){
                int rc = opt.sendTouch(""+touchChannel.id, touchChannel.x, touchChannel.y, touchChannel.status);
                if(rc!=0) {
                    SGLog.msg("sendTouch error :" + rc);
                    // A result of -2 triggers one reconnect and one resend of the same touch;
                    // other non-zero results are only logged.
                    if(rc==-2) {
                        SGLog.msg("reconnecting :" + rc);
                        opt = apkIO.newClientInstance();

                        if(opt != null)
                            opt.sendTouch(""+touchChannel.id, touchChannel.x, touchChannel.y, touchChannel.status);

                    }
                }
            }else{
                SGLog.msg("connect failed");
            }

        }else if (data instanceof ClientMessage20.APPChannel){
            ClientMessage20.APPChannel event = (ClientMessage20.APPChannel) data;
            byte[] eventData = event.data;
            // Payloads shorter than two bytes trigger a dump of the raw parser buffer for
            // diagnosis, but they are still passed to MsgProcessing.
            if(event.data.length < 2){
                SGLog.dump("errorbuffer", event.parser.buffer, 0, event.parser.buffer.length);
            }
            MsgProcessing.getInstance().processData(eventData, "msg_usb");
        }else if(data instanceof ClientMessage20.FILEChannel){
            ClientMessage20.FILEChannel event = (ClientMessage20.FILEChannel) data;

            // File pull protocol driven by the device: OPEN by name returns an id, INFO returns
            // the length, READ returns checksum, length and bytes, and CLOSE ends the upgrade.
            // Each reply reuses the request's seq and type.
            short seq = event.seq;
            short type = event.type;
            byte [] subData = event.data;

            if(type == ClientMessage20.FILEChannel.SUBMSG_FILE_OPEN){

                String str = Utils.byteToString(subData);
                SGLog.msg("FILEChannel fileName: "+str);
                String filePath = StorageUtils.DEF_DLD_FIRMWARE_PATH + File.separator + str;
                SGLog.msg("FILEChannel filePath==="+filePath);

                // Seeded with the current time; nextInt(1000) gives an id from 0 to 999.
                Random r = new Random(System.currentTimeMillis());
                int fileId = r.nextInt(1000);
                SGLog.msg("fileID=="+fileId);
                byte [] rdata =  Common.toByteArray(fileId);
//                获取文件的ID fileID
                //需要匹配的文件名
                if(str.equals(acbUpgradeFileName)) {
                    // The requested name is compared with the ACB name first and then the AR name.
                    // A name that matches neither gets no reply.
                    acbUpgradeTime = System.currentTimeMillis();
                    acbUpgradeFileId = fileId;
                    acbUpgradeFileHelp = new FileHelp();
                    acbUpgradeFileHelp.initFile(filePath);
                    int progress = 5;
                    SGLog.msg("recive ACB device open file..." +
                            "fileName: " + str +
                            ",fileLen: " + acbUpgradeFileHelp.getFileSize() +
                            " ,filePath: " + filePath +
                            " ,fileID :"+fileId+
                            " ,progress: " + progress);

                    writeFirmwareToACBDeviceInterface.onProgress(progress, 100);

                    // The OPEN reply carries only the four-byte file id.
                    ClientMessage20.FILEChannel fileChannel = new ClientMessage20.FILEChannel(seq, type, rdata);
                    PacketBuffer buffer = fileChannel.toPacket();
                    byte[] buff = buffer.array();
                    SGLog.dump("ACB"+  " SUBMSG_FILE_OPEN ", buff, 0, buff.length);
                    ioSend(buff,0, buff.length);
                }else if(str.equals(arUpgradeFileName)){
                    int progress = 5;
                    SGLog.msg("recive AR device open file..." +
                            "fileName: " + str +
                            " ,filePath: " + filePath +
                            " ,fileID :" + fileId +
                            " ,progress: " + progress);

                    arUpgradeTime = System.currentTimeMillis();
                    arUpgradeFileId = fileId;
                    arUpgradeFileHelp = new FileHelp();
                    arUpgradeFileHelp.initFile(filePath);

                    writeFirmwareToARDeviceInterface.onProgress(progress, 100);

                    ClientMessage20.FILEChannel fileChannel = new ClientMessage20.FILEChannel(seq, type, rdata);
                    PacketBuffer buffer = fileChannel.toPacket();
                    byte[] buff = buffer.array();
                    SGLog.dump("AR" + " SUBMSG_FILE_OPEN ", buff, 0, buff.length);
                    ioSend(buff, 0, buff.length);
                }
            }else if(type == ClientMessage20.FILEChannel.SUBMSG_FILE_INFO){

                // The payload starts with the file id, which picks the target whose length is
                // returned.
                StreamParser sp = new StreamParser(subData, 0, subData.length);

                int fileID = sp.nextInt();
//                获取文件ID，判断是哪个升级，返回文件的长度
                if(fileID == acbUpgradeFileId){
                    int fileLen = acbUpgradeFileHelp.getFileSize();
                    int progress = 10;
                    SGLog.msg("recive ACB device get file info..." +
                            "fileID: " + fileID +
                            " ,fileLen: " + fileLen +
                            " ,progress: " + progress);
                    acbUpgradeTime = System.currentTimeMillis();

                    writeFirmwareToACBDeviceInterface.onProgress(progress, 100);
                    byte [] rdata =  Common.toByteArray(fileLen);
                    ClientMessage20.FILEChannel fileChannel = new ClientMessage20.FILEChannel(seq, type, rdata);

                    //                客户端组包，服务端拆包
                    PacketBuffer buffer = fileChannel.toPacket();
                    byte[] buff = buffer.array();
                    ioSend(buff, 0, buff.length);
                }else if(fileID == arUpgradeFileId){
                    int fileLen = arUpgradeFileHelp.getFileSize();
                    int progress = 10;
                    SGLog.msg("recive AR device get file info..." +
                            "fileID: " + fileID +
                            " ,fileLen: " + fileLen +
                            " ,progress: " + progress);
                    arUpgradeTime = System.currentTimeMillis();

                    writeFirmwareToARDeviceInterface.onProgress(progress, 100);
                    byte [] rdata =  Common.toByteArray(fileLen);
                    ClientMessage20.FILEChannel fileChannel = new ClientMessage20.FILEChannel(seq, type, rdata);

                    //                客户端组包，服务端拆包
                    PacketBuffer buffer = fileChannel.toPacket();
                    byte[] buff = buffer.array();
                    ioSend(buff, 0, buff.length);
                }
            }else if(type == ClientMessage20.FILEChannel.SUBMSG_FILE_READ){
                // The payload holds three ints in order: id, offset and size. A negative offset is
                // dropped without a reply.
                StreamParser sp = new StreamParser(subData, 0, subData.length);
                int fileID = sp.nextInt();
                int offSet = sp.nextInt();
                int size = sp.nextInt();
                SGLog.msg("fileID=="+fileID +"----offset=="+offSet+",  size==="+size);
                if (offSet < 0) return;
//                获取文件的ID fileID
//                获取读文件的起始位置 offset
//                获取读文件的大小 size,根据回调文件下载进度,回调
                if (fileID == acbUpgradeFileId){
                    int fileLen = acbUpgradeFileHelp.getFileSize();
                    //                读文件 读取offset-(offset+size) 文件字节
                    byte[] readData = acbUpgradeFileHelp.readFileData(offSet, size);

                    acbUpgradeTime = System.currentTimeMillis();

                    // Reads map onto 10% to 100% of progress; for example, offset 5000 of a
                    // 10000-byte file reports 55.
                    writeFirmwareToACBDeviceInterface.onProgress((int) (((float) offSet / (float) fileLen) * 90  + 10), 100);
                    int len = readData.length;
                    int sum = 0;
                    // The checksum is the plain sum of unsigned bytes, so bytes 0xFF and 0x01 give
                    // 256.
                    for (byte aReadData : readData) {
                        sum += getUnsignedByte(aReadData);
                    }

                    byte[] sumArr = Common.toByteArray(sum);
                    //                发送校验和 length data
                    byte[] rdata = byteMergerAll(sumArr, Common.toByteArray(len), readData);
                    // Reply layout: 4-byte checksum, 4-byte length, then the data. The length is
                    // that of the bytes actually read, which can be shorter near the end of the
                    // file.
                    ClientMessage20.FILEChannel fileChannel = new ClientMessage20.FILEChannel(seq, type, rdata);
                    PacketBuffer buffer = fileChannel.toPacket();
                    ioSend(buffer);
                }else if(fileID == arUpgradeFileId){
                    int fileLen = arUpgradeFileHelp.getFileSize();
                    //                读文件 读取offset-(offset+size) 文件字节
                    byte[] readData = arUpgradeFileHelp.readFileData(offSet, size);

                    // Same mapping as the ACB branch: 10% plus 90% scaled by how far into the file
                    // the offset is.
                    int progress = (int) (((float) offSet / (float) fileLen) * 90 + 10);
                    SGLog.msg("recive RX device read file ..." +
                            "fileID: " + fileID +
                            " , offset: " + offSet +
                            " ,size: " + size +
                            " ,progress: " + progress);

                    arUpgradeTime = System.currentTimeMillis();

                    writeFirmwareToARDeviceInterface.onProgress(progress, 100);
                    int len = readData.length;
                    int sum = 0;
                    for (byte aReadData : readData) {
                        sum += getUnsignedByte(aReadData);
                    }

                    byte[] sumArr = Common.toByteArray(sum);
                    //                发送校验和 length data
                    byte[] rdata = byteMergerAll(sumArr, Common.toByteArray(len), readData);

                    ClientMessage20.FILEChannel fileChannel = new ClientMessage20.FILEChannel(seq, type, rdata);
                    PacketBuffer buffer = fileChannel.toPacket();
                    ioSend(buffer);
                }

            }else if(type == ClientMessage20.FILEChannel.SUBMSG_FILE_CLOSE){
                // CLOSE completes the matching upgrade: the watchdog stops, progress goes to 100,
                // onComplete fires, and a zero status goes back to the device.
                StreamParser sp = new StreamParser(subData, 0, subData.length);
                int fileID =  sp.nextInt();
//                关闭该文件，关闭资源，根据判断当前升级的设备回调升级成功
                if (fileID == acbUpgradeFileId){
                    SGLog.msg("ACB device upgrade success close file ..." +
                            "fileID: " + fileID +
                            " ,progress: " + 100);
                    acbUpgradeTime = System.currentTimeMillis();

                    // The timer is cancelled before the callbacks so that it cannot report an
                    // error after success.
                    cancelACBUpgradeTimer();
                    writeFirmwareToACBDeviceInterface.onProgress(100, 100);
                    writeFirmwareToACBDeviceInterface.onComplete();
                    ioSend(new ClientMessage20.FILEChannel(seq, type, Common.toByteArray(0)).toPacket());
                }else if(fileID == arUpgradeFileId){
                    SGLog.msg("RX device upgrade success close file ..." +
                            "fileID: " + fileID +
                            " ,progress: " + 100);
                    arUpgradeTime = System.currentTimeMillis();

                    cancelARUpgradeTimer();
                    writeFirmwareToARDeviceInterface.onProgress(100, 100);
                    writeFirmwareToARDeviceInterface.onComplete();
                    ioSend(new ClientMessage20.FILEChannel(seq, type, Common.toByteArray(0)).toPacket());
                }
            }

        }else if(data instanceof ClientMessage20.FactoryChannel){
            // factory channel data is ignored.
        }else{
            SGLog.msg("unknown channel: "+data);
        }
    }

    //合并字节数组
    private static byte[] byteMergerAll(byte[]... values) {
        // Concatenates the arrays in argument order; for example, {1,2} and {3} give {1,2,3}.
        int length_byte = 0;
        for (int i = 0; i < values.length; i++) {
            length_byte += values[i].length;
        }
        byte[] all_byte = new byte[length_byte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, all_byte, countLength, b.length);
            countLength += b.length;
        }
        return all_byte;
    }

    /**
     * The name must be stored before the device is asked to update, because the device's OPEN
     * request is matched against it.
     */
    public void startUpgradeARDevice(String fileName,WriteFirmwareToDeviceInterface writeFirmwareToDeviceInterface){
        writeFirmwareToARDeviceInterface = writeFirmwareToDeviceInterface;
        arUpgradeFileName = fileName;
        SGLog.msg("startUpgradeARDevice send fileName===" + fileName);

        writeFirmwareToDeviceInterface.onProgress(1, 100);
        // Asks the device, through the app message path, to start pulling the named file.
        MsgProcessing.getInstance().sendUpdateFirmware(0,fileName);
        startARUpgradeTimer();
    }

    /**
     * Watchdog for the AR upgrade. It ticks first after 10 ms and then every second, and the
     * file-transfer handlers keep it quiet by refreshing arUpgradeTime.
     */
    private void startARUpgradeTimer(){
        arTimeCount = 0;
        SGLog.msg("startARUpgradeTimer.....");

        arUpgradeTime = System.currentTimeMillis();
        arUpgradeTimer = new Timer();
        // Timer tasks run on the Timer's own thread, so the callback may get onError from there
        // rather than from the control thread.
        arUpgradeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if (currentTime - arUpgradeTime > 1000) {
                    arTimeCount++;
                }
                // Each tick that finds more than a second since the last activity adds one; the
                // sixth such tick reports onError and cancels the timer.
                if (arTimeCount > 5){
                    writeFirmwareToARDeviceInterface.onError();
                    cancelARUpgradeTimer();
                    SGLog.msg("AR write data 10 timeout....");
                }
            }
        }, 10,1000);
    }
    /**
     * Does nothing when no timer is set, so it can be called on both the success path and the
     * error path.
     */
    private void cancelARUpgradeTimer(){
        if (arUpgradeTimer != null){
            SGLog.msg("cancelARUpgradeTimer.....");
            arUpgradeTimer.cancel();
            arUpgradeTimer.purge();
            arUpgradeTimer=null;
        }
    }


    /**
     * Same flow as the AR upgrade, but the device's OPEN is matched against the ACB file name and
     * the ACB callback is used.
     */
    public void startUpgradeACBDevice(String fileName,WriteFirmwareToDeviceInterface writeFirmwareToDeviceInterface){
        writeFirmwareToACBDeviceInterface = writeFirmwareToDeviceInterface;
        acbUpgradeFileName = fileName;
        SGLog.msg("startUpgradeACBDevice send fileName===" + fileName);

        writeFirmwareToDeviceInterface.onProgress(1, 100);
        MsgProcessing.getInstance().sendUpdateFirmware(0,fileName);
        startACBUpgradeTimer();
    }

    /**
     * Same rule as the AR watchdog: the sixth stale tick fails the ACB upgrade.
     */
    private void startACBUpgradeTimer(){
        acbTimeCount = 0;
        SGLog.msg("startACBUpgradeTimer.....");

        acbUpgradeTime = System.currentTimeMillis();
        acbUpgradeTimer = new Timer();
        acbUpgradeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if (currentTime - acbUpgradeTime > 1000) {
                    acbTimeCount++;
                }
                if (acbTimeCount > 5){
                    writeFirmwareToACBDeviceInterface.onError();
                    cancelACBUpgradeTimer();
                    SGLog.msg("ACB write data 10 timeout....");
                }
            }
        }, 10,1000);
    }
    private void cancelACBUpgradeTimer(){
        if (acbUpgradeTimer != null){
            SGLog.msg("cancelACBUpgradeTimer.....");
            acbUpgradeTimer.cancel();
            acbUpgradeTimer.purge();
            acbUpgradeTimer=null;
        }
    }


    /**
     * Upgrades over BLE rather than the USB file channel: the whole hex file is read, converted
     * with Hex2Bin, and handed to MsgProcessing together with a progress listener.
     */
    public void startUpgradeRXDeviceBlue(String fileName, WriteFirmwareToDeviceInterface writeBuleDeviceInterface)
    {
        writeFirmwareToRXBlueDeviceInterface = writeBuleDeviceInterface;
        try {
            String filePath = StorageUtils.DEF_DLD_FIRMWARE_PATH +File.separator+ fileName;
            SGLog.msg("start upgrade RX device blue filePath: " + filePath);

            File file  = new File(filePath);

            // file.length() is cast to int, so a file of 2 GB or more would give a wrong length.
            FileInputStream fileInputStream = new FileInputStream(file);
            int fileLen = (int) file.length();

            byte [] fileBuffer = new byte[fileLen];
            int readLen;
            try {
                readLen = fileInputStream.read(fileBuffer, 0, fileLen);
            } finally {
                fileInputStream.close();
            }

            // A single read that returns fewer bytes than the file length is treated as a failure
            // and lands in the catch below, which reports onError.
            if(readLen != fileLen) {
                throw new RuntimeException("read short. len: "+fileLen+", but read: "+readLen);
            }

            byte [] fwBuffer = Hex2Bin.hexToBinCH579(fileBuffer);

            MsgProcessing.getInstance().sendBleFWBuffer(fwBuffer, new MsgProcessing.UpdateProgressListener() {
                @Override
                public void onState(int state) {
                    // The listener reports progress from 0 to 100; a negative state means failure,
                    // and 100 means success.
                    if (state < 0){
                        SGLog.msg("RX device blue upgrade timeout onError().....  progress: " + state);
                        writeBuleDeviceInterface.onError();
                    }else{
                        rxBlueUpgradeTime = System.currentTimeMillis();

                        writeBuleDeviceInterface.onProgress(state, 100);
                        if (state == 100){
                            SGLog.msg("RX device blue upgrade success ......");

                            cancelRXBlueUpgradeTimer();
                            writeBuleDeviceInterface.onComplete();
                        }
                    }
                }
            });

        }catch (Exception e){
            // Any failure in reading, converting or sending reports onError once and clears the
            // BLE watchdog.
            SGLog.exception(e);
            String errmsg = e.getMessage();
            SGLog.msg("RX blue write data fail errmsg: "+ errmsg);
            writeBuleDeviceInterface.onError();

            cancelRXBlueUpgradeTimer();
        }
    }

    /**
     * Watchdog with a larger limit: the sixteenth tick with no progress for over a second fails
     * the BLE upgrade.
     */
    private void startRXBlueUpgradeTimer(){
        rxBlueTimeCount = 0;
        rxBlueUpgradeTime = System.currentTimeMillis();
        rxBlueUpgradeTimer = new Timer();
        rxBlueUpgradeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if (currentTime - rxBlueUpgradeTime > 1000) {
                    rxBlueTimeCount++;
                }
                if (rxBlueTimeCount > 15){
                    writeFirmwareToRXBlueDeviceInterface.onError();
                    cancelRXBlueUpgradeTimer();
                    SGLog.msg("RX blue write data timeout....");
                }
            }
        }, 10,1000);
    }
    private void cancelRXBlueUpgradeTimer(){
        if (rxBlueUpgradeTimer != null){
            rxBlueUpgradeTimer.cancel();
            rxBlueUpgradeTimer.purge();
            rxBlueUpgradeTimer =null;
        }
    }


    /**
     * Rebuilds the stream for a new orientation. The old recorder is stopped, width and height are
     * swapped to match the angle, the new size is announced with RspStartMirror, and a fresh
     * recorder is started. Nothing happens while IO is not ready.
     */
    public void statrtSwitchScreen(int angle){
        if(isIOReady()){
            SGLog.msg("statrtSwitchScreen --------angle="+angle);

            // The recorder must be stopped before its size changes, because its encoder and
            // virtual display were built for the old dimensions.
            if(recorder != null)
            {
                //FIXME: should not restart recoder directly.
                recorder.interrupt();
                recorder = null;
            }
            if(angle == 0 || angle == 180)
            {
                isLandscape = false;
                if(videoLevel.width > videoLevel.height)
                {
                    int change = videoLevel.width;
                    videoLevel.width = videoLevel.height;
                    videoLevel.height = change;
                }
            }else
            {
                isLandscape = true;
                if(videoLevel.width < videoLevel.height)
                {
                    int change = videoLevel.width;
                    videoLevel.width = videoLevel.height;
                    videoLevel.height = change;
                }
            }

            lastAngle = angle;

            SGLog.msg("w="+videoLevel.width +",  h=="+videoLevel.height+",  angle=="+lastAngle);

            // Uses the same reply fields as startMirrorRecorder, so the device sees the swapped
            // size before any frame at that size arrives.
            int quality = MirrorPreferenceHelper.getQuality();
            MirrorCommand.RspStartMirror rspStartMirror = new MirrorCommand.RspStartMirror(verticalScreenWidth, verticalScreenHeight, videoLevel.width, videoLevel.height, videoLevel.getBitrate(quality), isMI9(),0, 2, 12, AUDIO_SAMPLE_RATE);

            ioSend(new ClientMessage20.MirrorChannel(rspStartMirror).toPacket());

            recorder = new ScreenRecorder();
            recorder.start();
        }
    }

    /**
     * Restarts encoding with the current size and quality, for example after the quality setting
     * changes, and re-announces the settings to the device first.
     */
    public void restartScreenRecorder(){
        if (isIOReady()) {
            SGLog.msg("start restartScreenRecorder --------");

            if (recorder != null) {
                //FIXME: should not restart recoder directly.
                recorder.interrupt();
                recorder = null;
            }
            int quality = MirrorPreferenceHelper.getQuality();
            MirrorCommand.RspStartMirror rspStartMirror = new MirrorCommand.RspStartMirror(verticalScreenWidth, verticalScreenHeight, videoLevel.width, videoLevel.height, videoLevel.getBitrate(quality), isMI9(), 0, 2, 12, AUDIO_SAMPLE_RATE);
            ioSend(new ClientMessage20.MirrorChannel(rspStartMirror).toPacket());

            recorder = new ScreenRecorder();
            recorder.start();
        }
    }

    /**
     * Drops the touch client so that the next touch reconnects through a new ApkIO.
     */
    public void deleteClient(){
        if(apkIO != null ) {
            apkIO.deleteClient();
            apkIO = null;
            opt = null;
        }
    }

    /**
     * Copies the buffer's array reference, offset 0 and size into an IO_SEND message; the write
     * happens later on the control thread.
     */
    public void ioSendAsync(PacketBuffer buffer)
    {
        CCMessage msg = new CCMessage(CCMessageType.IO_SEND, buffer.array(), 0, buffer.size());
        messageQueue.offer(msg);
    }

    public void ioSendAsync(byte[] buf, int offset, int len)
    {
        CCMessage msg = new CCMessage(CCMessageType.IO_SEND, buf, offset, len);
        messageQueue.offer(msg);
    }

    /**
     * Unpacks the array, offset and length in the order ioSendAsync stored them.
     */
    private void handlerSendAsync(CCMessage m)
    {
        ioSend((byte[])m.args[0], (int)m.args[1], (int)m.args[2]);
    }

    /**
     * Synchronized on this object, like the other ioSend, so writes from the recorder and control
     * threads never interleave. The buffer is recycled only after a successful hand-off to io.
     */
    private synchronized void ioSend(PacketBuffer buffer){
        if(io != null)
        {
            io.ioSend(buffer.array(), 0, buffer.size());
            buffer.recycle();
        }
    }

    /**
     * With no registered io the data is dropped and only a log line is written.
     */
    private synchronized void ioSend(byte[] buf, int off, int len)
    {
        if(io != null){
            io.ioSend(buf, off, len);
        }else {
            SGLog.msg("FIXME!!! can't send data, because io == null");
        }

    }



    /**
     * Sends app-level bytes from other components to the device inside a protocol-2 APP channel
     * packet.
     */
    public void usbSendMsg(byte[] buffer){
        ioAppSend(buffer);
    }

    //应用数据
    private synchronized void ioAppSend(byte [] appData ){
        if(io != null){
            PacketBuffer buffer = new ClientMessage20.APPChannel(appData).toPacket();
            ioSend(buffer);
        }else {
            SGLog.msg("FIXME!!! can't send data, because io == null");
        }

    }



    /**
     * Touch client from ApkIO; null until the first touch packet or after deleteClient.
     */
    private IOInterface opt = null;


    /**
     * Stores the projection. If the link is already mirroring but no recorder exists, one is
     * started here; otherwise a recorder that is already waiting sees the projection on its next
     * one-second poll.
     */
    private void handlerRegisterProjection(CCMessage msg)
    {
        mediaProjection = (MediaProjection) msg.args[0];

        SGLog.msg("io state: "+isIOReady);
        SGLog.msg("set projection: "+mediaProjection);
        if(isIOReady && recorder == null)
        {
            SGLog.msg("IO is standby, start recorder directly.");
            recorder = new ScreenRecorder();
            recorder.start();
        }

    }

    /**
     * Stops the recorder before stopping the projection, so that the encoder and virtual display
     * are released while the projection is still valid. It then stops ScreenRecordService.
     */
    private void handlerUnregisterProjection(CCMessage msg)
    {
        if(recorder != null) {
            recorder.interrupt();
            recorder = null;
        }
        SGLog.msg("unregisterProjection");
        if(mediaProjection != null)
            mediaProjection.stop();

        mediaProjection = null;

        context.stopService(new Intent(context, ScreenRecordService.class));


    }

    /**
     * Listeners added here get onStart and onStop from the recorder thread under the list's lock.
     */
    private void handlerRegisterRecorderStateListener(CCMessage m)
    {
        OnRecorderStateListener l = (OnRecorderStateListener) m.args[0];
        synchronized (recorderStateListeners){
            recorderStateListeners.add(l);
        }
    }

    /**
     * Removes by equality; an empty list or a message without arguments leaves the list unchanged.
     */
    private void handlerUnregisterRecorderStateListener(CCMessage m)
    {
        synchronized (recorderStateListeners){
            try {
                if(!recorderStateListeners.isEmpty() && m.args.length > 0)
                    recorderStateListeners.remove(m.args[0]);
            }catch (Exception e){
                SGLog.exception(e);
            }
        }
    }

    /**
     * Tears down the link in order: the flags and MsgProcessing timers are reset, the recorder is
     * stopped, listeners are told while io is still set, the link state and remote BLE identity
     * are cleared, and the mirror duration is reported.
     */
    private void handlerUnregisterIOTranslationIfc(CCMessage msg)
    {
        SGLog.msg("unregisterIOTranslationIfc ");

        isIOReady = false;
        isSyncChannel = false;

        MsgProcessing.getInstance().resetValue();
        MsgProcessing.getInstance().cancelUSBLiveTimer();
        MsgProcessing.getInstance().cancelUSBSyncTimer();

        if(recorder != null) {
            recorder.interrupt();
            recorder = null;
        }

        // Listeners are only told of a disconnect when a link was actually registered.
        if(io != null && ioStateListeners.size() > 0)
        {
            synchronized (ioStateListeners){
                for(OnIOStateListener ioStateListener : ioStateListeners){
                    ioStateListener.onDisconnected();
                }
            }
        }
        // Resetting protocolVersion makes the next packets go through protocol detection again.
        protocolVersion = -1;
        ioType = null;
        io = null;
        deviceIsHaveBLE = false;
        MirrorPreferenceHelper.remoteBleName = "";
        MirrorPreferenceHelper.remoteBleMac = "";
        MirrorPreferenceHelper.remoteBlePhoneMacIsNullAndNameIsEquals = false;

        if(blueAudioManager != null) {
            blueAudioManager.disconnectAudioBT();
        }

        // Duration in whole seconds since the last link registration, for example 1000 seconds for
        // a session of about 16 minutes.
        long mirrorStopTime = System.currentTimeMillis();
        long mirrorStopDuration = (mirrorStopTime - mirrorStartTime)/1000;

        reportUmMirrorTime(mirrorStopDuration);

    }

    /**
     * Stores the transport and notifies listeners. A null transport with TYPE_AOA detaches the TCP
     * proxy instead.
     */
    private void handlerRegisterIO(CCMessage msg)
    {
        IOType type = (IOType) msg.args[0];
        IOTranslationIfc ifc = (IOTranslationIfc) msg.args[1];

        mirrorStartTime = System.currentTimeMillis();

        ioType = type;
        io = ifc;

        if(io != null)
        {
            if(ioStateListeners.size() > 0) {
                synchronized (ioStateListeners){
                    for (OnIOStateListener l : ioStateListeners) {
                        l.onConnected();
                    }
                }
            }
            if(type == IOType.TYPE_AOA){

                // The proxy's sender reads io each time it sends, so after unregistering it
                // returns -1 instead of writing.
                tcpProxy.setIo(new TcpProxy.SendData() {
                    @Override
                    public int send(byte[] buf, int off, int len) {
                        int ret = -1;
                        if(io != null){
                            ret = io.ioSend(buf, off, len);
                        }
                        return ret;
                    }
                });
            }

        }else{
            if(type == IOType.TYPE_AOA)
                tcpProxy.unsetIo();

        }

    }


    /**
     * Puts the session length in seconds into fixed buckets. For example, 1000 seconds falls in
     * the 15 to 30 minute bucket, and anything over 8 hours falls in the last one.
     */
    private void reportUmMirrorTime(long duration) {

       String  time  = "";

        if (duration <= 15 * 60) {
            time = "15分钟内";
        } else if (duration > 15 * 60 && duration <= 30 * 60) {
            time = "半小时内";
        } else if (duration > 30 * 60 && duration <= 60 * 60) {
            time = "1小时内";
        } else if (duration > 60 * 60 && duration <= 2 * 60 * 60) {
            time = "2小时内";
        } else if (duration > 2 * 60 * 60 && duration <= 4 * 60 * 60) {
            time = "4小时内";
        } else if (duration > 4 * 60 * 60 && duration <= 6 * 60 * 60) {
            time = "6小时内";
        } else if (duration > 6 * 60 * 60 && duration <= 8 * 60 * 60) {
            time = "8小时内";
        } else if (duration > 8 * 60 * 60) {
            time = "超过8小时";
        }
       SGLog.msg("mirror useTime: " + time + ", time: " + duration);
        Map<String, Object> map = new HashMap<>();
        map.put("mirrorTime", time);
    }

    /**
     * Runs on the control thread, so the io check here cannot race with registration or
     * unregistration of the link.
     */
    private void handlerRegisterIOStateListener(CCMessage m)
    {
        OnIOStateListener l = (OnIOStateListener) m.args[0];
        synchronized (ioStateListeners){
            if(io != null) {//说明重新连接设备
                l.onConnected();
            }
            ioStateListeners.add(l);
        }
    }

    private void handlerUnregisterIOStateListener(CCMessage m)
    {

        synchronized (ioStateListeners){
            try {
                if(m.args.length > 0)
                    ioStateListeners.remove(m.args[0]);
            }catch (Exception e){
                SGLog.exception(e);
            }
        }
    }

    /**
     * Synchronized on this object, the same lock ioSend uses.
     */
    public synchronized boolean isIOReady()
    {
        return isIOReady;
    }

    /**
     * An HDMI connection counts as mirroring even when no recorder is running.
     */
    public synchronized boolean isMirroring()
    {
        if(MirrorPreferenceHelper.isHDMIConnected) {
            return true;
        }
        return recorder != null && recorder.isMirroring;
    }

    //需要检测头部
    public void dataDeliver(byte[] buf, int off, int len)
    {
        // Called on the transport's receive thread. It detects the protocol on the first packet,
        // parses, and hands the parsed object to the control thread.
        Object obj = null;

        // Until a sync is seen, a keep-alive packet is dropped. Any other packet leaves the
        // version at -1 and is parsed with the protocol-1 factory.
        if(protocolVersion < 0){
            if(ClientMessage20.SyncChannel.isProtocol20(buf, off, len)){
                SGLog.msg("This is protocol 2");
                protocolVersion = 2;
            }else if(ClientMessage.Sync.isSync(buf, off, len)) {
                SGLog.msg("This is protocol 1");
                protocolVersion = 1;
            }else if(ClientMessage20.LiveChannel.isLiveMessage(buf, off)){
                SGLog.msg("We can't process live packet before sync, so it will be ignored.");
                return;
            }
        }

        // Protocol 2 tries its own parser first and falls back to the protocol-1 parser when that
        // returns null.
        if(protocolVersion == 2)
            obj = ClientMessage20.factory(buf, off, len);

        if(obj == null)
            obj = ClientMessage.factory(buf, off, len);

        // An unparsable packet throws on the caller's thread instead of being queued.
        if(obj == null)
            throw new RuntimeException("obj == null");

        // The parsed object is handled later, on the control thread, by handlerChannelData.
        messageQueue.offer(new CCMessage(CCMessageType.DELIVER_DATA, obj));
    }


    /**
     * These register and unregister methods only post messages, so the change takes effect when
     * the control thread reaches it.
     */
    public void registerProjection(MediaProjection ms) {

        messageQueue.offer(new CCMessage(CCMessageType.REGISTER_PROJECTION, ms));
    }

    public void unregisterProjection(){
        messageQueue.offer(new CCMessage(CCMessageType.UNREGISTER_PROJECTION));
    }

    public void registerRecorderStateListener(OnRecorderStateListener listener){
        messageQueue.offer(new CCMessage(CCMessageType.REGISTER_RECORDER_STATE_LISTENER, listener));
    }

    public void unregisterRecorderStateListener(OnRecorderStateListener listener){
        messageQueue.offer(new CCMessage(CCMessageType.UNREGISTER_RECORDER_STATE_LISTENER, listener));
    }

    public void unregisterIOTranslationIfc(){
        messageQueue.offer(new CCMessage(CCMessageType.UNREGISTER_IO));
    }

    public void registerIOTranslationIfc(IOType type, IOTranslationIfc translationIfc){
        messageQueue.offer(new CCMessage(CCMessageType.REGISTER_IO, type, translationIfc));
    }

    public void registerIOStateListener(OnIOStateListener l){
        messageQueue.offer(new CCMessage(CCMessageType.REGISTER_IO_STATE_LISTENER, l));
    }

    public void unregisterIOStateListener(OnIOStateListener l){
        messageQueue.offer(new CCMessage(CCMessageType.UNREGISTER_IO_STATE_LISTENER, l));
    }

    /**
     * Read without locking; the projection is written on the control thread.
     */
    public boolean haveProjection(){
        return mediaProjection != null;
    }

    public void setRequestProjectionInterface(RequestProjectionInterface requestProjectionInterface) {
        this.requestProjectionInterface = requestProjectionInterface;
    }

    public RequestProjectionInterface getRequestProjectionInterface() {
        return requestProjectionInterface;
    }

    public void registerDeviceLogListener(DeviceLogListener listener){
        deviceLogListener = listener;
    }

    public void setWifiDisplayStateInterface(WifiDisplayStateInterface wifiDisplayStateInterface){
        this.wifiDisplayStateInterface = wifiDisplayStateInterface;
    }

    public WifiDisplayStateInterface getWifiDisplayStateInterface(){
        return this.wifiDisplayStateInterface;
    }

    public void checkScreenRecorderIsCreate(){
    }


    /**
     * Maps a signed byte to 0 to 255; for example, (byte) -1 gives 255.
     */
    public int getUnsignedByte(byte data){      //将data字节型数据转换为0~255 (0xFF即BYTE)。
        return data&0xFF;
    }

    /**
     * Upgrade callbacks. Progress is reported as a current value out of 100.
     */
    public interface WriteFirmwareToDeviceInterface{
        void onProgress(float currProgress, float allProgress);
        void onError();
        void onComplete();
    }

    public interface WifiDisplayStateInterface{
        void wifiDisplayConnected();
        void wifiDisplayDisConnected();
    }

    /**
     * Encoder thread: it waits for a projection, builds a surface encoder and a virtual display,
     * then streams encoder output until it is interrupted. Each pass through the outer loop ends
     * by releasing the encoder resources.
     */
    public class ScreenRecorder extends Thread
    {
        private static final String TAG = "ScreenSink";

        private static final String MIME_TYPE = "video/avc";
        /**
         * Wait for each dequeueOutputBuffer call, in microseconds (100 ms).
         */
        private static final int TIMEOUT_US = 100000;

        private MediaCodec mEncoder;
        private Surface mSurface;
        private VirtualDisplay mVirtualDisplay;
        private int mDpi = 1;
        private AtomicBoolean mQuit = new AtomicBoolean(false);
        private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        /**
         * Set by interrupt(). The loops check it so that they exit even when no sleep is in
         * progress to receive the interrupt.
         */
        private boolean fQuit = false;
        private boolean isMirroring = false;
        /**
         * Stays true until run() returns, and interrupt() polls it to know when cleanup has
         * finished.
         */
        private boolean isWaitExit = true;

        /**
         * Concatenates the csd-0 and csd-1 buffers of the output format into one array. Any
         * failure, such as a missing key or a buffer without an accessible array, is logged and
         * returns null.
         */
        private byte[] getAVCData(MediaFormat meta) {
            try {
                ByteBuffer bufferCsd0 = meta.getByteBuffer("csd-0");
                ByteBuffer bufferCsd1 = meta.getByteBuffer("csd-1");

                byte[] csd0 = bufferCsd0.array();
                byte[] csd1 = bufferCsd1.array();

                byte[] sps = new byte[csd0.length + csd1.length];

                System.arraycopy(csd0, 0, sps, 0, csd0.length);
                System.arraycopy(csd1, 0, sps, csd0.length, csd1.length);

                SGLog.dump("avcData", sps, 0, sps.length);

                return sps;
            }catch (Exception e){
                SGLog.exception(e);
            }

            return null;
        }

        /**
         * Takes the bitrate for the saved quality and clamps it into the encoder's supported
         * range. Example: 24,000,000 on an encoder whose upper limit is 20,000,000 becomes
         * 20,000,000.
         */
        private int getBitrate(MediaCodecInfo ci){

            int quality = MirrorPreferenceHelper.getQuality();
            int bitrate = videoLevel.getBitrate(quality);

            MediaCodecInfo.VideoCapabilities videoCapabilities = ci.getCapabilitiesForType(MIME_TYPE).getVideoCapabilities();
            Range<Integer> bitrateTypeRange = videoCapabilities.getBitrateRange();

            Integer bitrate_lower_limit = bitrateTypeRange.getLower();
            Integer bitrate_upper_limit = bitrateTypeRange.getUpper();

            if(bitrate>bitrate_upper_limit){
                SGLog.msg("to upper bitrate.");
                bitrate = bitrate_upper_limit;
            }else if(bitrate < bitrate_lower_limit){
                SGLog.msg("to lower bitrate.");
                bitrate = bitrate_lower_limit;
            }

            SGLog.msg("########bitrate:"+bitrate);
            return bitrate;
        }

        /**
         * Configures an H.264 encoder that takes frames from a surface. The order matters:
         * configure, then createInputSurface, then start, as MediaCodec requires.
         */
        private void prepareEncoder() throws IOException {

            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);

            MediaCodecInfo  mediaCodecInfo = mEncoder.getCodecInfo();
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoLevel.width, videoLevel.height);
            // 设置颜色模式类型
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            // 设置比特率
            format.setInteger(MediaFormat.KEY_BIT_RATE, getBitrate(mediaCodecInfo));
            // 设置帧速率
            format.setInteger(MediaFormat.KEY_FRAME_RATE, videoLevel.fps);
            format.setInteger(MediaFormat.KEY_CAPTURE_RATE, videoLevel.fps);

            // 设置关键帧时间( sec ).
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 30);
            //设置编码器输出延迟
            format.setInteger(MediaFormat.KEY_LATENCY, 0);
            //设置编码优先级
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            //限制送入编码器的帧率
            format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, isNewDevVer ? videoLevel.fps : 50f);

            SGLog.msg("created video format: " + format);
            // If the device reported a sync version above 2, input is limited to the level's fps;
            // otherwise it is limited to 50 fps.
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mEncoder.createInputSurface();
            SGLog.msg("created input surface: " + mSurface);
            mEncoder.start();
        }

        /**
         * Sets the quit flag and interrupts, then blocks the caller for up to about two seconds
         * (1999 one-millisecond sleeps) until run() has released its resources.
         */
        @Override
        public void interrupt()
        {
            SGLog.msg("interrupt encoder task.");
            fQuit = true;
            super.interrupt();

            int loopCount = 2000;
            while (isWaitExit && --loopCount > 0){
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }

            SGLog.msg("waitExit: "+isWaitExit);
            if(isWaitExit)
                SGLog.msg("encoder task can't exit.");
            else
                SGLog.msg("encoder task exit successfully.");
        }

        /**
         * Time of the last sync-frame request; run() requests another when more than a second has
         * passed.
         */
        long iFrameTime = 0;

        FrameCtrl frameCtrl;
        FPSCalc fps = new FPSCalc();

        /**
         * Asks the encoder to produce a sync (key) frame soon and records when that was asked.
         */
        void requestIFrame(){

            iFrameTime = System.currentTimeMillis();
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mEncoder.setParameters(params);

        }

        /**
         * Frame limiter. When the encoder runs above 55 fps it starts dropping P-frames after 29
         * in a row, requests a key frame at the 30th, and resumes normal sending once the rate
         * falls below 50 fps on a key frame.
         */
        class FrameCtrl
        {
            int frameCount = 0;
            FPSCalc fpsEncoder = new FPSCalc();
            boolean fIngnore = false;
            long curSentIFrameTiem = 0;
            void setBuffer(ByteBuffer bufferEncoded){

                // Reads the byte after a four-byte start code, which in H.264 Annex B framing is
                // the NAL header; its low five bits give the NAL type.
                byte naluType = bufferEncoded.get(4);
                int fps = fpsEncoder.calc();
                // The gap between 55 and 50 keeps the dropping state from flipping on every frame
                // around one threshold.
                if(fps > 55) fIngnore = true;
                if(fps < 50 && isIFrame(naluType)) {
                    fIngnore = false;
                    frameCount = 0;
                }

                if(fIngnore){
                    if(isIFrame(naluType)){
                        frameCount = 0;
                    }else if(isPFrame(naluType)){
                        frameCount++;
                        // Frames 30 and later are dropped until a key frame resets the count; only
                        // frame 30 sends the key-frame request.
                        if(frameCount > 29) {
                            if(frameCount == 30)
                                recorder.requestIFrame();
                            return;
                        }
                    }
                }

                feedVideo(bufferEncoded);
            }

            /**
             * Requests a key frame when the measured rate is above 58 fps, at most once every 500
             * ms.
             */
            void setReqIFrame(){
                if(fpsEncoder.calc() > 58 && System.currentTimeMillis() - curSentIFrameTiem > 500){
                    curSentIFrameTiem = System.currentTimeMillis();
                    recorder.requestIFrame();
                }
            }

            /**
             * NAL type 5 is an IDR (key) slice.
             */
            private boolean isIFrame(byte naluType){
                return  (byte)(naluType&0x1f) == 5;
            }

            /**
             * Any type other than IDR (5), SPS (7) and PPS (8) is counted as a P-frame here.
             */
            private boolean isPFrame(byte naluType){
                naluType = (byte)(naluType&0x1f);
                return naluType != 5 && naluType!= 7 && naluType!= 8;
            }
        }

        /**
         * Counts one-second polls while waiting for a projection; the existing comment above the
         * wait loop explains how it is used.
         */
        int projectionTimeout=0;
        /**
         * Each outer pass waits for a projection, starts the encoder, then pumps output. An
         * interrupt leaves the loop; other exceptions are logged and the next pass starts over
         * after cleanup.
         */
        @Override
        public void run() {

            // The recorder is only meant to run after a StartMirror reply has been sent.
            if(!isIOReady){
                throw new RuntimeException("Why IO is not ready yet.");
            }

            this.setName("ScreenRecorder task");
            while (!fQuit){
                try{
                    // This polls once a second until a projection is registered. It sends state 3
                    // when the mirror state is not 3 yet, and again about every 6 polls while it is.
                    while (!fQuit && mediaProjection == null )
                    {
                        Integer mirrorState = MirrorStateLiveData.getInstance().getValue();
                        //需要等待授权再开始推屏
                        if(mirrorState == null || mirrorState.intValue() != MirrorStateLiveData.REQUEST_PROJECTION || projectionTimeout > 5){
                            projectionTimeout = 0;
                            MirrorStateLiveData.getInstance().sendState(MirrorStateLiveData.REQUEST_PROJECTION);
                        }
                        projectionTimeout++;
                        SGLog.msg("projection is null");
                        Thread.sleep(1000);
                    }

                    // On failure the finally block still releases any partial encoder state, and
                    // the next attempt comes two seconds later.
                    if(startRecorder() < 0) {
                        SGLog.msg("IO connect ok, but create recorder failure, try after 2s.");
                        Thread.sleep(2000);
                        continue;
                    }

                    frameCtrl = new FrameCtrl();
                    // Cleared so that output from this encoder is dropped until its own format,
                    // and thus its codec setup data, has been sent.
                    avcData = null;

                    while (true)
                    {
                        if(fQuit){throw new InterruptedException();}

                        // Blocks up to 100 ms for a frame; a negative result is one of the INFO_
                        // codes handled below.
                        int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
                        if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                        {
                            // The format change carries the codec setup data, which is sent ahead
                            // of any frame so that the device can configure its decoder.
                            avcData = getAVCData(mEncoder.getOutputFormat());
                            feedVideo(avcData);
                            if(	Build.VERSION.SDK_INT >= 23)
                                requestIFrame();
                        }else if(index == MediaCodec.INFO_TRY_AGAIN_LATER){
                            Thread.sleep(1);
                        }else if(index >= 0) {

                            if(avcData != null) {
                                ByteBuffer bufferEncoded = mEncoder.getOutputBuffer(index);
                                // Config buffers are skipped because the same data was already
                                // sent from the format change.
                                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    //                        csd buffer to ignore.
                                } else {
                                    if (bufferEncoded != null) {
                                        // Limits the buffer view to the valid bytes before it is
                                        // sent.
                                        bufferEncoded.position(mBufferInfo.offset);
                                        bufferEncoded.limit(mBufferInfo.offset + mBufferInfo.size);
                                        feedVideo(bufferEncoded);
                                    }
                                }
                                // Requests a key frame about once a second, so a decoder that
                                // joins late or loses data can recover quickly.
                                if(System.currentTimeMillis() - iFrameTime > 1000) {
                                     requestIFrame();
                                }
                            }

                            // Each dequeued buffer is returned, even when it was not sent, or the
                            // encoder would run out of output buffers.
                            mEncoder.releaseOutputBuffer(index, false);
                        }
                    }
                }catch (InterruptedException ie){
                    // Reached by interrupt() or by the fQuit check; the finally block below still
                    // runs first.
                    break;
                }catch (Exception e){
                    SGLog.exception(e);
                }finally {
                    // Runs on every pass, including after a failed start, so each pass sends
                    // listeners onStop.
                    stopRecorder();
                }

            }

            // Cleared only after the last cleanup, so interrupt() can tell that resources are
            // released.
            isWaitExit = false;
            SGLog.msg("exit screen recorder.");
        }

        /**
         * Returns 0 when the encoder and virtual display are running and -1 otherwise, so run()
         * can retry.
         */
        private int startRecorder(){
            try{
                try {
                    prepareEncoder();
                } catch (IOException e) {
                    SGLog.exception(e);
                    return -1;
                }

                SGLog.msg("virtualDisplay, width:" + videoLevel.width + " height:" + videoLevel.height);
                try {
                    // Renders the projection into the encoder's input surface at the encode size.
                    mVirtualDisplay = mediaProjection.createVirtualDisplay("mirroring",
                            videoLevel.width , videoLevel.height,
                            mDpi, 1,
                            mSurface, null, null);
                } catch (SecurityException e) {
                    // A SecurityException here asks the app to request the projection again; run()
                    // then retries after two seconds.
                    SGLog.exception(e);
                    if(requestProjectionInterface != null) {
                        SGLog.msg("requestProjection.....");
                        requestProjectionInterface.requestProjection();
                    }
                    return  -1;
                }
                SGLog.msg("created virtual display: " + mVirtualDisplay);
                isMirroring = true;

                // Listeners are told only after the display exists, and they run on the recorder
                // thread.
                if(recorderStateListeners != null)
                {
                    synchronized (recorderStateListeners) {
                        for(OnRecorderStateListener l : recorderStateListeners)
                            l.onStart();
                    }
                }

                return 0;
            }catch (Exception e){
                SGLog.exception(e);
            }

            return -1;
        }

        /**
         * Releases the encoder, the virtual display and the surface in that order, then tells
         * listeners that recording stopped. It returns 0 in every case.
         */
        private int stopRecorder(){
            isMirroring = false;

            if(mEncoder != null)
            {
                SGLog.msg("encoder exit.");
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }

            if (mVirtualDisplay != null)
            {
                SGLog.msg("shadow display exit.");
                mVirtualDisplay.release();
            }

            if (mSurface != null)
            {
                mSurface.release();
                mSurface = null;
            }

            SGLog.msg("release resource finish.");

            if(recorderStateListeners != null){
                synchronized (recorderStateListeners) {
                    for(OnRecorderStateListener l : recorderStateListeners)
                        l.onStop();
                }
            }

            return 0;
        }
    }

    /**
     * Holds one firmware file fully in memory, so reads for any offset are array copies.
     */
    class FileHelp {
        // Empty until a file is read: a file that can't be read has no bytes to give.
        private byte[] fileBuffer = new byte[0];
        private File updataFile;

        public FileHelp(){

        }

        /**
         * Reads the whole file in 1024-byte chunks. On failure the error is logged and the
         * previous buffer is kept.
         */
        public void initFile(String path){

            try{
                updataFile = new File(path);

                //找到指定的文件
                FileInputStream is =new FileInputStream(updataFile);

                byte[] buff=new byte[1024];

                ByteArrayOutputStream baos= new ByteArrayOutputStream();
                int len = 0;
                while((len=is.read(buff))!=-1){
                    baos.write(buff, 0, len);
                }
                fileBuffer = baos.toByteArray();
                baos.close();
                is.close();
            }catch (Exception e){
                SGLog.msg("FileHelp init error.....");
                SGLog.exception(e);
            }
        }

        public int getFileSize(){
            return fileBuffer.length;
        }

        public byte[] getFileBuffer(){
            return fileBuffer;
        }

        /**
         * Returns up to size bytes from offSet and clips reads that run past the end. Example:
         * with a 100-byte file, offset 90 and size 20 give 10 bytes, and offset 100 gives an empty
         * array.
         */
        public byte[] readFileData(int offSet,int size){

            int len = getFileSize();

            if (offSet < 0 || size < 0 || offSet > len){
                return new byte[0];
            }

            // The addition is done in long so that a large offset plus size cannot overflow int
            // and skip the clipping.
            if ((long) offSet + size > len){
                size = len - offSet;
            }

            byte [] readBuffer = new byte[size];
            System.arraycopy(fileBuffer, offSet, readBuffer, 0, size);
            return readBuffer;
        }

    }

}
