/*
 * Encodes and decodes the framed messages exchanged with an external device, with one nested
 * subclass per message kind. An outgoing message builds its bytes in a PacketBuffer, which starts
 * with a type byte that has bit 7 set for responses; array() then puts a length byte in front,
 * which gives the two-byte head that BLE_HEAD_LEN counts. An incoming frame goes through factory,
 * which reads the type from the second byte and creates the class registered for it in Type by
 * reflection. It then calls parse on the bytes after the head. Firmware transfers pair a request
 * carrying totals with numbered data chunks that carry a 16-bit byte sum, and the parsed reply to
 * each chunk fills its ackedSeq.
 */
package com.galdalor.screenrecorder.msg;

import android.os.Build;
import android.text.TextUtils;

import com.galdalor.screenrecorder.ctrl.Common;
import com.galdalor.screenrecorder.ctrl.SGLog;
import com.galdalor.screenrecorder.ctrl.StreamParser;
import com.galdalor.screenrecorder.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses fill in toBuffer for sending and parse for receiving. A kind that is only ever
 * received returns null from toBuffer or throws there, and a kind that is only ever sent throws
 * from parse or ignores its input.
 */
public abstract class MSGPacket {

    protected void throwErrorException() {
        throw new RuntimeException("Maybe not be call this function.");
    }

    /**
     * Expects data[offset] to be the length byte and data[offset+1] the type byte, with len
     * counting both head bytes. It never returns null, because every failure inside yields an
     * UnknownPacket.
     */
    public static MSGPacket factory(byte[] data, int offset, int len) {
        return Type.bufferToObject(data, offset, len);
    }


    /**
     * size counts the bytes written so far and cap is the current array length. Growth always
     * leaves at least one unused slot, because resizeBuffer already grows when size+len reaches
     * cap rather than only when it passes it.
     */
    public static class PacketBuffer {
        private byte[] data;
        private int size;
        private int cap;

        public PacketBuffer() {
            this(128);
        }

        public PacketBuffer(int cap) {
            data = new byte[cap];
            size = 0;
            this.cap = cap;
        }

        /**
         * The type byte is written first. Since & binds tighter than |, this is (value & 0xff) |
         * 0x80 for a response, so MSG_DEV_INFO 0x24 sent as a response becomes 0xA4.
         * bufferToObject strips that bit again with 0x7f.
         */
        public PacketBuffer(MSGPacket.Type type, int cap, boolean isRsp) {
            this(cap);
            push((byte) (type.value & 0xff
                    | (isRsp ? 0x80 : 0)));
        }

        public PacketBuffer(MSGPacket.Type type, boolean isRsp) {
            this(type, 128, isRsp);
        }

        /**
         * Grows only when size+len >= cap, and then to exactly size+len+64, copying the first size
         * bytes. For example, size 120, cap 128 and len 10 give a new cap of 194.
         */
        private void resizeBuffer(int len) {
            if (size + len >= cap) {
                cap = size + len + 64;
                byte[] tmp = new byte[cap];
                System.arraycopy(data, 0, tmp, 0, size);
                data = tmp;
            }
        }

        public void push(byte val) {
            // When one more byte would fill the array, this asks resizeBuffer for cap*2 bytes, so
            // the new cap becomes size + 2*cap + 64. At size 127 and cap 128 that is 447.
            if (size + 1 >= cap) {
                resizeBuffer(cap * 2);
            }
            data[size] = val;
            size++;
        }

        /**
         * The byte order of the short and int forms comes from Common.toByteArray, not from the
         * little-endian static toByteArray in this class.
         */
        public void push(short val) {
            push(Common.toByteArray(val));
        }

        public void push(int val) {
            push(Common.toByteArray(val));
        }

        public void push(byte[] b) {
            push(b, 0, b.length);
        }

        public void push(byte[] b, int offset, int len) {
            // Growth runs before the copy so that arraycopy never writes past the end of data.
            resizeBuffer(len);
            System.arraycopy(b, offset, data, size, len);
            size += len;
        }

        /**
         * Advances size by len without writing anything. Bytes at or beyond size have never been
         * written, so the reserved block stays zero in the framed output; the method returns the
         * offset where the block starts.
         */
        public int allocBlock(int len){
            int offset = size;
            resizeBuffer(len);
            size +=len;
            return offset;
        }

        public byte[] array() {
            // Example: a type byte plus one data byte gives size 2 and output {0x01, type, data}.
            // Only the low 8 bits of size-1 survive, so a 257-byte payload gets a length byte of
            // 0.
            int dataLen = size;

            // leading byte carries the payload length minus one
            byte[] tmp = new byte[dataLen + 1];
            tmp[0] = (byte) ((dataLen - 1) & 0xff);
            System.arraycopy(data, 0, tmp, 1, dataLen);
            return tmp;
        }

        public int size() {
            return size;
        }
    }

    /**
     * Returns the plain arithmetic sum of the bytes read as unsigned values, so {0xFF, 0x01} gives
     * 256 and len 0 gives 0. Callers keep only the low 16 bits.
     */
    public static int getCrc(byte[] data, int offset, int len){
        int crc = 0;
        for (int i = 0; i < len; i++)
            crc += data[i + offset] & 0xff;
        return crc;
    }

    /**
     * Example: fwData {0x10, 0x20, 0x30} gives the header 03 00 60 00 followed by those three
     * bytes. Only the low 16 bits of the length and of the sum are stored.
     */
    public static byte[] createMcuFWBuffer(byte[] fwData){
        byte[] buff = new byte[4 + fwData.length];
        int crc = getCrc(fwData, 0, fwData.length);
        //(l)len2 + (h)len2 +(l)crc2 + (h)crc2 +fw
        //little-endian
        buff[0] = (byte) (fwData.length & 0xff);
        buff[1] = (byte) ((fwData.length >> 8) & 0xff);
        buff[2] = (byte) (crc & 0xff);
        buff[3] = (byte) ((crc >> 8) & 0xff);

        System.arraycopy(fwData, 0, buff, 4, fwData.length);
        return buff;
    }

    /**
     * Returns null, not an empty string, for null or empty input. Otherwise it returns two
     * upper-case hex digits per byte joined by colons, so {0x0A, 0xFF} gives "0A:FF".
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Integer.toHexString drops the leading zero, so 0x0A comes back as "a" and needs the
            // padding digit.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
            if (i != src.length -1)
                stringBuilder.append(":");
        }
        return stringBuilder.toString();
    }

    /**
     * Gives the payload bytes left in one frame after the two head bytes: 58 with the default
     * maxBleLen of 60. It follows any change made to the public maxBleLen.
     */
    public static int getDataLen() {
        return maxBleLen - BLE_HEAD_LEN;
    }

    /**
     * Little-endian, so 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] toByteArray(short value) {
        return new byte[]{
                (byte) (value & 0xff),
                (byte) ((value >> 8) & 0xff)};
    }

    /**
     * Returns the fully framed bytes, length byte first, ready to send.
     */
    protected abstract byte[] toBuffer();

    /**
     * Receives offset already moved past the length and type bytes, and len without them.
     */
    protected abstract void parse(byte[] data, int offset, int len);

    /**
     * value is the wire code and cls the class that bufferToObject instantiates for it. Codes have
     * to stay unique and below 0x80, because lookup compares them with the masked type byte and
     * takes the first match. Several codes are shared by a request class used for sending and a
     * different reply class registered here; MSG_DEV_INFO, for example, is sent by DeviceInfoReq
     * and decoded as DeviceInfoRsp.
     */
    static enum Type {
        UNKNOWN(0x7f, UnknownPacket.class),
        MSG_LIVE(0x00, LiveInfoRsp.class),
        MSG_SYNC(0x01, SyncInfoRsp.class),
        MSG_UPDATE_BLE_REQ(2, UpdateBLEReq.class),
        MSG_UPDATE_FIRMWARE(3,UpdateDevFirmwareReq.class),
        MSG_UPDATE_BLE_DATA(5, UpdateBLEDataReq.class),
        MSG_SET_MODE(0x07, SetModeReq.class),
        MSG_SCREEN_INFO(0x0a, ScreenInfoReq.class),
        MSG_SET_RESOLUTION(0x0e, SetResolutionReq.class),
        MSG_FORCE_LANDSCAPE(0x10, IsForceLandscapeReq.class),
        MSG_UPDATE_MCU_REQ(0x14, UpdateMcuRequest.class),
        MSG_UPDATE_MCU_DATA(0x15, UpdateMcuData.class),
        MSG_UPDATE_MCU_IAP_REQ(0x16, UpdateMcuIAPRequest.class),
        MSG_UPDATE_MCU_IAP_DATA(0x17, UpdateMcuIAPData.class),
        MSG_REBOOT_REQ(0x19, RebootDeviceReq.class),
        MSG_DEV_SCREEN_SET(0x1e, DevSceenSetReq.class),
        MSG_DEV_INFO(0x24, DeviceInfoRsp.class),
        MSG_UPDATE_PROGRESS(0x25, UpdateProgressRsp.class),
        MSG_SET_MIRROR_MODE(0x2a, SetDefinitionReq.class),
        MSG_SET_FULL_SCREEN_MODE(0x2c, IsFullScreenReq.class),
        MSG_REMOTE_BLE_INFO(0x2d, RemoteInfoRsp.class),
        /**
         * Decimal 43 is 0x2b, which sits between MSG_SET_MIRROR_MODE and MSG_SET_FULL_SCREEN_MODE.
         */
        MSG_DETECT_MTU(43,DetectMtuReq.class),
        MSG_RESOLUTION_LIST(0x37, ResolutionListRsp.class),
        MSG_SET_LOG_CONFIG(0x2e, SetLogConfigReq.class),
        MSG_GET_LOG(0x2f, GetLogRsp.class),
        MSG_SETUP_NET(0x43, DevSetupNet.class),
        MSG_GET_WLAN_INFO(0x44, GetWLANInfo.class),
        MSG_RESTART_ENCODE(0x47, RestartEncodeRsp.class),
        MSG_SET_WIFI_AP_CONFIG(0x49, SetWifiAPConfig.class),
        MSG_GET_WIFI_AP_CONFIG(0x4a, GetWifiAPConfig.class),
        /**
         * Decimal 82 is 0x52.
         */
        MSG_SET_VOLUME(82,DevSetVolume.class);

        public int value = 0;
        private Class cls;

        private Type(int _v, Class _cls) {
            value = _v;
            cls = _cls;
        }

        /**
         * Class.newInstance needs a usable no-argument constructor. Registered classes that only
         * have constructors taking arguments, such as IsFullScreenReq, DevSetupNet or
         * ScreenInfoReq, therefore throw here, as do parse methods that throw. All of these end in
         * the catch below.
         */
        public static MSGPacket bufferToObject(byte[] buffer, int offset, int len) {
            // The second byte is the type, and masking with 0x7f removes the response flag, so
            // 0xA4 becomes 0x24.
            int msgType = buffer[offset + 1] & 0xff;
            try {
                MSGPacket packet = (MSGPacket) Type.valueOf((byte) (msgType & 0x7f)).cls.newInstance();
                // Skips the length and type bytes, so a 7-byte frame at offset 0 is parsed from
                // index 2 with len 5.
                packet.parse(buffer, offset + BLE_HEAD_LEN, len - BLE_HEAD_LEN);
                return packet;
            } catch (Exception e) {
                // The frame is logged and dumped before falling back, so the caller never sees
                // null or an exception from this method.
                SGLog.msg("parse ble data failure, dump it: ");
                SGLog.dump(buffer, offset, len);
                SGLog.exception(e);
                return new UnknownPacket(buffer, offset, len);
            }
        }

        /**
         * Linear scan over all entries; a code with no entry maps to UNKNOWN, whose class
         * UnknownPacket parses nothing. Being private and taking a byte, it overloads the
         * generated valueOf(String) rather than replacing it.
         */
        private static Type valueOf(byte value) {
            try {
                for (Type t : Type.values()) {
                    if (t.value == value)
                        return t;
                }
                return Type.UNKNOWN;
            } catch (Exception e) {
                return Type.UNKNOWN;
            }
        }
    }

    /**
     * Received only, so toBuffer returns null. The payload is a direction byte, where 1 means up
     * and any other value means down, followed by a volume byte.
     */
    public static class DevSetVolume extends MSGPacket{

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            byte isUp = stream.nextByte();
            isVolumeUp = isUp == 1;
            // nextByte yields a byte that is sign-extended into the int, so a volume above 127
            // comes back negative.
            volume = stream.nextByte();
            SGLog.msg("DevSetVolume isVolumeUp:" + isVolumeUp +"，isUp： " + isUp + ", volume: " + volume);
        }

        public boolean isVolumeUp;
        public int volume;

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    /**
     * The request is the type byte plus the 16-bit config type. The reply carries the type, the
     * value length and the value bytes.
     */
    public static class GetWifiAPConfig extends MSGPacket {

        public short type;
        public short valueLen;
        public byte[] value;

        public GetWifiAPConfig() {
        }

        public GetWifiAPConfig(short type) {
            this.type = type;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_GET_WIFI_AP_CONFIG, false);

            pktBuf.push(type);

            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            type = stream.nextShort();
            valueLen = stream.nextShort();
            SGLog.dump("offset :" + offset, data, 0, len);
            SGLog.msg("type:" + type +", valueLen: " + valueLen);
            // The two shorts already use 4 bytes, so valueLen may be at most len-4; with len 10,
            // up to 6 is accepted. A negative or larger value throws, and bufferToObject turns
            // that into an UnknownPacket.
            if (valueLen < 0 || valueLen > len - 4) {
                throw new IllegalArgumentException("invalid value length: " + valueLen);
            }
            value = new byte[valueLen];
            stream.getBytes(value, 0, valueLen);
        }
    }

    /**
     * The body is the config type, the value length as a 16-bit field, then the value itself.
     * value must be non-null, and a value of 32768 bytes or more turns the short length negative.
     */
    public static class SetWifiAPConfig extends MSGPacket {

        public short type = 0;
        public byte[] value;

        public SetWifiAPConfig() {
        }

        public SetWifiAPConfig(short type, byte[] value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_SET_WIFI_AP_CONFIG, false);

            pktBuf.push(type);
            pktBuf.push((short) value.length);

            pktBuf.push(value);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            // Only ever sent. If one arrives, the throw here is caught by bufferToObject, which
            // returns an UnknownPacket instead.
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * A reply whose payload is ignored, so the arrival of the packet is all it conveys.
     */
    public static class RestartEncodeRsp extends MSGPacket {
        @Override
        public void parse(byte[] data, int offset, int len) {

        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    /**
     * The request is just the type byte. The reply is a 32-byte SSID field followed by the signal
     * and the status as ints read by StreamParser.
     */
    public static class GetWLANInfo extends MSGPacket {
        public String  SSID = "";
        public int     signal = 0;
        /**
         * Starts at -1, outside the WLAN_CODE_ values 0 to 6, and keeps that value until a reply
         * has been parsed.
         */
        public int     code = -1;

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_GET_WLAN_INFO, false);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            byte[] ssidBuf = new byte[32];
            stream.getBytes(ssidBuf, 0, 32);
            SSID   = Utils.byteToString(ssidBuf);
            signal = stream.nextInt();
            code   = stream.nextInt();
        }
    }

    public final static int WLAN_CODE_CONNECTED   = 0;
    public final static int WLAN_CODE_IDEL        = 1;
    public final static int WLAN_CODE_SCANNING    = 2;
    public final static int WLAN_CODE_CONNECTING  = 3;
    public final static int WLAN_CODE_NOT_FIND    = 4;
    public final static int WLAN_CODE_WRONG_PWD   = 5;
    public final static int WLAN_CODE_OVER_TIME   = 6;

    /**
     * The body is the SSID and then the password, each zero-padded to a fixed 32 bytes. A 4-byte
     * SSID is therefore followed by 28 zeros, and the whole payload is 65 bytes with length byte
     * 64.
     */
    public static class DevSetupNet extends MSGPacket {
        public String SSID = "";
        public String PWD  = "";
        public int code = 0;

        public DevSetupNet(String ssid, String pwd) {
            SSID = ssid;
            PWD = pwd;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_SETUP_NET, false);
            // getBytes() uses the platform default charset, so the encoded byte count, not the
            // character count, has to fit in 32; a longer value makes arraycopy throw.
            byte[] ssidBuf = SSID.getBytes();
            byte[] buf = new byte[32];
            System.arraycopy(ssidBuf, 0, buf, 0, ssidBuf.length);
            pktBuf.push(buf);

            byte[] pwdBuf = PWD.getBytes();
            buf = new byte[32];
            System.arraycopy(pwdBuf, 0, buf, 0, pwdBuf.length);
            pktBuf.push(buf);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * Holds one slice of a device log as decoded by GetLogRsp.
     */
    public static class DeviceLogInfo{
        public int total = 0; //log总共大小
        public int num = 0; //log总共片数
        public int seq = 0; //log当前序号
        public int len = 0; //log当前片长度
        public String data = "";
    }

    /**
     * The reply carries one log slice: an int total, then three shorts for the slice count,
     * sequence and slice length, then that many bytes.
     */
    public static class GetLogRsp extends MSGPacket {

        public DeviceLogInfo deviceLogInfo;

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            try {
                // Created before any read, so after a failure deviceLogInfo is non-null but holds
                // only the fields read before the error.
                deviceLogInfo = new DeviceLogInfo();
                deviceLogInfo.total = stream.nextInt(); //log总共大小
                deviceLogInfo.num = stream.nextShort(); //log总共片数
                deviceLogInfo.seq = stream.nextShort(); //log当前序号
                deviceLogInfo.len = stream.nextShort(); //log当前片长度

                // A negative slice length throws NegativeArraySizeException, which the catch below
                // logs.
                byte[] logData = new byte[deviceLogInfo.len];
                stream.getBytes(logData, 0, deviceLogInfo.len);
                deviceLogInfo.data = Utils.byteToString(logData);
            } catch (Exception e) {
                SGLog.msg("GetLogRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    /**
     * The fields are package-private and are set only through the constructor.
     */
    public static class SetLogConfigReq extends MSGPacket{

        //write log to local file
        int level = 0;
        int isWriteFile = 0;
        int maxLogFileLen = 0;
        String newLogSavePath = "";
        String oldLogSavePath = "";

        public SetLogConfigReq(int level, int isWriteFile, int maxLogFileLen, String newLogSavePath, String oldLogSavePath){
            this.level = level;
            this.isWriteFile = isWriteFile;
            this.maxLogFileLen = maxLogFileLen;
            this.newLogSavePath = newLogSavePath;
            this.oldLogSavePath = oldLogSavePath;
        }

        @Override
        public byte[] toBuffer() {
            // The body is the level byte, the write-to-file flag byte and the maximum file length
            // as an int. Then come the new path and the old path, each as a length byte followed
            // by its bytes.
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_SET_LOG_CONFIG, false);

            pktBuf.push((byte) level);
            pktBuf.push((byte) isWriteFile);
            pktBuf.push(maxLogFileLen);

            // TextUtils.isEmpty treats null as empty, so a null or empty path is sent as a single
            // 0 length byte with nothing after it.
            if(TextUtils.isEmpty(newLogSavePath)){
                pktBuf.push((byte) 0);
            }else {
                pktBuf.push((byte) newLogSavePath.length());
                pktBuf.push(newLogSavePath.getBytes());
            }

            if(TextUtils.isEmpty(oldLogSavePath)){
                pktBuf.push((byte) 0);
            }else {
                pktBuf.push((byte) oldLogSavePath.length());
                pktBuf.push(oldLogSavePath.getBytes());
            }


            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * One entry of ResolutionListRsp, made of four shorts on the wire.
     */
    public static class ResolutionInfo{
        public int width;
        public int height;
        public int fps;
        public int index;
    }

    /**
     * The reply is an int count followed by 8 bytes per entry.
     */
    public static class ResolutionListRsp extends MSGPacket {
        public List<ResolutionInfo> list;

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            try {
                list = new ArrayList<>();
                int number = stream.nextInt();
                SGLog.msg("ResolutionListRsp count==" + number);
                // Caps the count at what the payload can hold after the 4-byte count field. With
                // len 20, (20-4)/8 gives 2, so a claimed count of 5 reads only 2 entries.
                int maxNumber = Math.max(0, (len - 4) / 8);
                if (number > maxNumber) {
                    number = maxNumber;
                }
                for (int i = 0; i < number; i++){
                    ResolutionInfo info = new ResolutionInfo();
                    info.width  = stream.nextShort();
                    info.height = stream.nextShort();
                    info.fps    = stream.nextShort();
                    info.index  = stream.nextShort();
                    list.add(info);
                }

            } catch (Exception e) {
                SGLog.msg("ResolutionListRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    /**
     * Sends the type byte followed by the probe bytes unchanged. parse copies the entire reply
     * payload into ackBuffer.
     */
    public static class DetectMtuReq extends MSGPacket{
        public static int HEAD_LEN  = 2;
        byte[] buffer               = null;
        byte[] ackBuffer            = null;

        /**
         * The package-private no-argument constructor is what lets bufferToObject create replies
         * by reflection.
         */
        DetectMtuReq() {}

        public DetectMtuReq(byte[] data) {
            buffer  = data;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_DETECT_MTU, false);
            pktBuf.push(buffer, 0, buffer.length);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            ackBuffer = new byte[len];
            System.arraycopy(data, offset, ackBuffer, 0, len);
        }
    }

    /**
     * The reply is 6 MAC bytes, turned into text like "0A:1B:...", then a name length byte and the
     * name.
     */
    public static class RemoteInfoRsp extends MSGPacket {
        public String remoteMac;
        public String remoteName;

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            try {
                byte[] macBuf = new byte[6];
                stream.getBytes(macBuf, 0, 6);
                remoteMac = bytesToHexString(macBuf);
                // The length is a signed byte, so a name longer than 127 bytes gives a negative
                // array size. That throws into the catch and leaves remoteName null.
                byte nameLen = stream.nextByte();

                byte[] nameBuf = new byte[nameLen];
                stream.getBytes(nameBuf, 0, nameLen);
                remoteName = Utils.byteToString(nameBuf);
            } catch (Exception e) {
                SGLog.msg("USBRemoteInfoRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }


    /**
     * Sends a single flag byte; it has no no-argument constructor, so a frame with this code
     * decodes as UnknownPacket.
     */
    public static class IsFullScreenReq extends MSGPacket {
        boolean enable = true;

        public IsFullScreenReq(boolean en) {
            enable = en;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_SET_FULL_SCREEN_MODE, false);
            // The conditional has type byte, because 0 is a constant that fits in a byte, so this
            // calls push(byte) and writes exactly one byte.
            pktBuf.push(enable ? (byte) 1 : 0);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    public static class SetDefinitionReq extends MSGPacket {
        private int mirrorMode;
        private int mirrorQuality;

        public SetDefinitionReq(int mirrorMode, int mirrorQuality) {
            this.mirrorMode = mirrorMode;
            this.mirrorQuality = mirrorQuality;
        }

        @Override
        public byte[] toBuffer() {
            // Mode and quality are each truncated to a single byte.
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_SET_MIRROR_MODE, false);
            pktBuf.push((byte)mirrorMode);
            pktBuf.push((byte)mirrorQuality);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    /**
     * The reply is a type byte and a progress byte, each sign-extended into an int.
     */
    public static class UpdateProgressRsp extends MSGPacket {
        public int type;
        public int progress;

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            try {
                type = stream.nextByte();
                progress = stream.nextByte();
            } catch (Exception e) {
                SGLog.msg("UpdateProgressRsp error: " + e.getMessage());
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    /**
     * Sends one byte under MSG_UPDATE_PROGRESS; replies that use that code are decoded as
     * UpdateProgressRsp.
     */
    public static class UpdateProgressReq extends MSGPacket {
        int type;

        public UpdateProgressReq(int t) {
            type = t;
        }

        public UpdateProgressReq() {
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_UPDATE_PROGRESS, false);
            pktBuf.push((byte) type);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    /**
     * The reply is a tag-length-value list, where each entry is one tag byte, one length byte,
     * then the body.
     */
    public static class DeviceInfoRsp extends MSGPacket {
        public String devVer;
        public String bleMAC;
        public String audioBleMAC;
        public String bleID;
        public String audioBleID;
        public String phoneBleID;
        public short vid      = -1;
        public short pid      = -1;
        public boolean isHaveFullScreen = false;
        public boolean isHaveBtAudio = false;

        public String rxDevVer;
        public short rxVid      = -1;
        public short rxPid      = -1;


        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);

            try {
                // Reading continues until the parser's offset field equals len-1. Any exception
                // stops the loop and keeps the fields set before it.
                while (stream.offset != len-1){
                    byte tag = stream.nextByte();
                    byte bodyLen = stream.nextByte();
                    // bodyLen is a signed byte, so a length above 127 throws here.
                    byte[] bodyBuff = new byte[bodyLen];
                    stream.getBytes(bodyBuff, 0, bodyBuff.length);

                    // Unknown tags fall through with their body already consumed, so the next tag
                    // stays aligned.
                    if (tag == 1) {
                        devVer = Utils.byteToString(bodyBuff).trim();
                    } else if (tag == 2) {
                        bleMAC = bytesToHexString(bodyBuff);
                        SGLog.msg("bleMac buf len: " + bodyLen + ",mac: " + bleMAC);
                    } else if (tag == 3) {
                        bleID = Utils.byteToString(bodyBuff).trim();
                    } else if (tag == 4) {
                        vid = Common.toShort(bodyBuff, 0);
                    } else if (tag == 5) {
                        pid = Common.toShort(bodyBuff, 0);
                    }else if (tag == 6){
                        // Bit 0 means full screen and bit 1 means BT audio, so a body of 0x02
                        // gives isHaveFullScreen false and isHaveBtAudio true.
                        isHaveFullScreen = (bodyBuff[0] & (1 << 0)) != 0;
                        isHaveBtAudio = (bodyBuff[0] & (1 << 1)) != 0;
                    }else if (tag == 7){
                        audioBleMAC = bytesToHexString(bodyBuff);
                    }else if (tag == 8){
                        audioBleID = Utils.byteToString(bodyBuff);
                    }else if (tag == 9){
                        phoneBleID = Utils.byteToString(bodyBuff);
                    }else if (tag == 10){
                        rxDevVer = Utils.byteToString(bodyBuff);
                    }else if (tag == 11){
                        rxVid = Common.toShort(bodyBuff, 0);
                    }else if (tag == 12){
                        rxPid = Common.toShort(bodyBuff, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The dump runs from index 0 to offset+len and so covers the whole frame including
                // its head.
                SGLog.dump("DeviceInfoRsp error offset :" + offset, data, 0, len+offset);
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    /**
     * The no-argument form sends only the bare request type byte 0x24. The name form sends a
     * response, type byte 0xA4, carrying one tag 9 entry.
     */
    public static class DeviceInfoReq extends MSGPacket {
        private String phoneBTName;
        private boolean isRsp       = false;

        public DeviceInfoReq(){}

        public DeviceInfoReq(String _phoneBTName) {
            phoneBTName = _phoneBTName;
            isRsp       = true;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_DEV_INFO, isRsp);

            if(isRsp) {
                // Tag 9, then a length that counts the name bytes plus the trailing 0. For "AB"
                // the payload is A4 09 03 41 42 00, with size 6 and length byte 5; an empty name
                // gives A4 09 00.
                pktBuf.push((byte)9);
                if(!TextUtils.isEmpty(phoneBTName)){
                    byte[] bytes = phoneBTName.getBytes();
                    pktBuf.push((byte)(bytes.length+1));
                    pktBuf.push(bytes);
                }
                pktBuf.push((byte)0);
            }
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    /**
     * Sends and parses the same three bytes in the same order: brightness, volume, contrast.
     */
    public static class DevSceenSetReq extends MSGPacket {
        public int brightness;
        public int volume;
        public int contrast;

        public DevSceenSetReq(){

        }

        public DevSceenSetReq(int _brightness, int _volume, int _contrast) {
            brightness  = _brightness;
            volume      = _volume;
            contrast    = _contrast;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_DEV_SCREEN_SET, false);

            pktBuf.push((byte)brightness);
            pktBuf.push((byte)volume);
            pktBuf.push((byte)contrast);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            try {
                brightness  = stream.nextByte();
                volume      = stream.nextByte();
                contrast    = stream.nextByte();
            } catch (Exception e) {
                SGLog.msg("DevSceenSetRsp error: " + e.getMessage());
            }
        }
    }

    public static class RebootDeviceReq extends MSGPacket {

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_REBOOT_REQ, false);

            // The literal 0 is an int, so push(int) runs and the body is whatever
            // Common.toByteArray(int) produces, not a single byte.
            pktBuf.push(0);

            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    public static class IsForceLandscapeReq extends MSGPacket {
        boolean enable = true;

        public IsForceLandscapeReq(boolean en) {
            enable = en;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_FORCE_LANDSCAPE, false);
            // As in IsFullScreenReq, the conditional is byte-typed, so exactly one byte is
            // written.
            pktBuf.push(enable ? (byte) 1 : 0);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    public static class SetResolutionReq extends MSGPacket {
        private int index;

        public SetResolutionReq(int index) {
            this.index = index;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_SET_RESOLUTION, false);
            // The index is truncated to a single byte.
            pktBuf.push((byte)index);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    public static class ScreenInfoReq extends MSGPacket {
        public int screenW = 0;
        public int screenH = 0;
        public int rotate = 0;

        public ScreenInfoReq(int w, int h, int rotate) {
            screenW = w;
            screenH = h;
            this.rotate = rotate;
        }

        @Override
        public byte[] toBuffer() {
            // Width, height and rotation are sent as three 16-bit fields in Common.toByteArray's
            // byte order.
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_SCREEN_INFO, false);
            pktBuf.push((short) screenW);
            pktBuf.push((short) screenH);
            pktBuf.push((short) rotate);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    public static class SetModeReq extends MSGPacket {

        @Override
        public byte[] toBuffer() {
            // The body is a single zero byte.
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_SET_MODE, false);
            pktBuf.push((byte) 0);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    /**
     * The chunk is copied at construction, so later changes to the source array do not change what
     * is sent. ackedSeq stays -1 until a reply has been parsed.
     */
    public static class UpdateMcuIAPData extends MSGPacket {
        int curSeq = 0;
        int ackedSeq = -1;
        byte[] buffer = null;

        UpdateMcuIAPData() {
        }

        public UpdateMcuIAPData(int seq, byte[] data, int offset, int len) {
            buffer = new byte[len];
            curSeq = seq;
            System.arraycopy(data, offset, buffer, 0, len);
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_UPDATE_MCU_IAP_DATA, false);
            // The header is the chunk length, the sequence number and the byte sum, each 16 bits,
            // followed by the chunk itself.
            pktBuf.push((short) (buffer.length & 0xffff));
            pktBuf.push((short) curSeq);
            // A 256-byte chunk of 0xFF sums to 65280, which still fits; larger sums keep only
            // their low 16 bits.
            pktBuf.push((short) (getCrc(buffer, 0, buffer.length) & 0xffff));
            pktBuf.push(buffer, 0, buffer.length);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            // The reply payload starts with the acknowledged sequence number as a short.
            ackedSeq = stream.nextShort();
        }
    }

    public static class UpdateMcuIAPRequest extends MSGPacket {

        int totalNum = -1;
        int totalLen = -1;
        int baseAddr = 0;

        UpdateMcuIAPRequest() {
        }

        public UpdateMcuIAPRequest(int addr, int num, int len) {
            totalLen = len;
            totalNum = num;
            baseAddr = addr;
        }

        @Override
        public byte[] toBuffer() {
            // The body is the chunk count as a short, the total length as an int, and the base
            // address as a short. The cast keeps only the low 16 bits of the address.
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_UPDATE_MCU_IAP_REQ, false);
            pktBuf.push((short) totalNum);
            pktBuf.push(totalLen);
            pktBuf.push((short) baseAddr);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    /**
     * Same layout as UpdateMcuIAPData, sent under MSG_UPDATE_MCU_DATA; the chunk is copied at
     * construction.
     */
    public static class UpdateMcuData extends MSGPacket {
        int curSeq = 0;
        int ackedSeq = -1;
        byte[] buffer = null;

        UpdateMcuData() {
        }

        public UpdateMcuData(int seq, byte[] data, int offset, int len) {
            buffer = new byte[len];
            curSeq = seq;

            System.arraycopy(data, offset, buffer, 0, len);
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_UPDATE_MCU_DATA, false);
            pktBuf.push((short) (buffer.length & 0xffff));
            pktBuf.push((short) curSeq);
            pktBuf.push((short) (getCrc(buffer, 0, buffer.length) & 0xffff));
            pktBuf.push(buffer, 0, buffer.length);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            ackedSeq = stream.nextShort();
        }
    }

    public static class UpdateMcuRequest extends MSGPacket {

        int totalNum = -1;
        int totalLen = -1;
        int baseAddr = 0;

        UpdateMcuRequest() {
        }

        public UpdateMcuRequest(int addr, int num, int len) {
            totalLen = len;
            totalNum = num;
            baseAddr = addr;
        }

        @Override
        public byte[] toBuffer() {
            // Same layout as UpdateMcuIAPRequest. The explicit 0xffff mask gives the same 16 bits
            // that the cast alone would.
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_UPDATE_MCU_REQ, false);
            pktBuf.push((short) totalNum);
            pktBuf.push(totalLen);
            pktBuf.push((short) (baseAddr & 0xffff));
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    public static class UpdateBLEDataReq extends MSGPacket {
        public static int HEAD_LEN = 6;
        public int len = 0;
        public int seq =0;
        public int ackedSeq = -1;
        public byte[] data;

        UpdateBLEDataReq(){}

        public UpdateBLEDataReq(int seq, byte[] data, int offset, int len) {
            this.len = len;
            this.seq = seq;
            // Keeps the caller's array by reference, so changing it before toBuffer changes what
            // is sent.
            this.data = data;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_UPDATE_BLE_DATA, false);
            pktBuf.push((short) (len & 0xffff));
            pktBuf.push((short)seq);
            // The length and sum cover the first len bytes, while push(data) appends the entire
            // array, so header and body agree only when data.length equals len.
            pktBuf.push((short)(getCrc(data, 0, len) & 0xffff));
            pktBuf.push(data);
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            StreamParser stream = new StreamParser(data, offset, len);
            // ackedSeq stays -1 until a reply carrying the acknowledged sequence has been parsed.
            ackedSeq = stream.nextShort();
        }
    }

    public static class UpdateBLEReq extends MSGPacket {
        public int totelNum = 0;
        public int dataLen = 0;

        UpdateBLEReq(){}

        public UpdateBLEReq(int num, int len) {
            totelNum = num;
            dataLen = len;
        }

        @Override
        public byte[] toBuffer() {
            // The body is the chunk count as a short followed by the total data length as an int.
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_UPDATE_BLE_REQ, false);

            pktBuf.push((short)totelNum);
            pktBuf.push(dataLen);

            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    public static class UpdateDevFirmwareReq extends MSGPacket {
        public static int HEAD_LEN = 6;
        public String updateUrl;
        public int updateType;

        public UpdateDevFirmwareReq(int type, String url) {
            updateType = type;
            updateUrl = url;
        }

        @Override
        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_UPDATE_FIRMWARE, false);
            // The update type byte comes first, then the URL in one of two layouts.
            pktBuf.push((byte) updateType);
            byte[] urlBuf = updateUrl.getBytes();

            // On either of two model strings, or on any release string containing "10", the URL is
            // sent zero-terminated at its own length; otherwise it goes in a fixed 96-byte field
            // padded with zeros.
            if (Build.MODEL.equals("LIO-AL00")
                    || Build.MODEL.equals("TAS-AL00")
                    || Build.VERSION.RELEASE.contains("10")){
                // The buffer is one byte longer than the URL's character count, and its last byte
                // is set to 0.
                byte[] buf = new byte[updateUrl.length()+1];
                System.arraycopy(urlBuf, 0, buf, 0, buf.length -1);
                buf[buf.length-1] = 0;
                pktBuf.push(buf);
            }else {
                // A URL that encodes to more than 96 bytes makes arraycopy throw.
                byte[] buf = new byte[96];
                System.arraycopy(urlBuf, 0, buf, 0, urlBuf.length);
                pktBuf.push(buf);
            }
            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    public static class SyncInfoRsp extends MSGPacket {
        public String devVer;
        public byte[] mac = new byte[6];
        int devStat;
        short ver;
        short softVer;
        short vid;
        short pid;
        short metaLen;
        boolean isImageB;

        @Override
        public void parse(byte[] data, int offset, int len) {
            // Four shorts come first: ver, softVer, vid and pid. What follows depends on ver.
            StreamParser stream = new StreamParser(data, offset, len);
            try {
                ver = stream.nextShort();
                softVer = stream.nextShort();
                vid = stream.nextShort();
                pid = stream.nextShort();

                // ver 3 carries a meta length and an image flag. Any other ver carries a meta
                // length, a 24-byte version string, a 6-byte MAC and a status byte.
                if (ver == 0x03) {
                    metaLen = stream.nextByte();
                    isImageB = 0 != stream.nextByte();
                } else {
                    metaLen = stream.nextByte();
                    byte[] verBytes = new byte[24];
                    stream.getBytes(verBytes, 0, verBytes.length);
                    devVer = Utils.byteToString(verBytes);
                    stream.getBytes(mac, 0, mac.length);
                    devStat = stream.nextByte();
                }
            } catch (Exception e) {
                SGLog.msg("SyncInfoRsp error: " + e.getMessage());
                // Clears the MAC so that a partial copy does not survive the failure; fields read
                // earlier, such as devVer, keep their values.
                for (int i = 0; i < mac.length; i++)
                    mac[i] = 0;
            }
        }

        @Override
        public byte[] toBuffer() {
            return null;
        }
    }

    public static class SyncInfoReq extends MSGPacket {
        public boolean isRsp;
        public int ver;
        public int softVer;
        public int vid, pid;

        /**
         * vid and pid are always sent as 0, and _isRsp decides whether the type byte gets the
         * response bit.
         */
        public SyncInfoReq(int deviceVer, int appVer, boolean _isRsp) {
            ver = deviceVer;
            softVer = appVer;
            vid = 0;
            pid = 0;
            isRsp = _isRsp;
        }

        public byte[] toBuffer() {
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_SYNC, isRsp);

            pktBuf.push((short) ver);
            pktBuf.push((short) softVer);
            pktBuf.push((short) vid);
            pktBuf.push((short) pid);

            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    /**
     * Decodes packed status bits. It needs at least 4 payload bytes, and at least 7 once len
     * exceeds 4.
     */
    public static class LiveInfoRsp extends MSGPacket {
        public boolean mobileConnected;
        public boolean mouseConnected;
        public boolean keyboardConnected;
        public boolean gamepadConnected;
        public int mirrorMode;
        public int outputResolutionIndex;
        public boolean isForceLandscape;
        public boolean isEnableAoa;
        public boolean isEnableAoaCtrl;
        public boolean isBLEModeIOS;
        public boolean isBleOnUpdate;
        public boolean isOnCharge;
        public boolean isMCUOnline;
        public boolean isMCUOnUpdate;
        public boolean isShowDevStatIcon;
        public boolean isShowMapperBtnsView;
        public boolean isLCDOnline;
        public boolean isLCDOnUpdate;
        public boolean isEnableADB;
        public boolean isMiracast;
        public int mirrorQuality;
        public boolean isFullScreen;
        public int batteryLevel;
        public boolean isPicRecognizer;
        public boolean isAudioBLEConn;
        public boolean isTXRXConn;
        public boolean isGlassesOnline;
        public boolean isGlassesDfuMode;
        public int glassesBoardID;

        protected LiveInfoRsp() {
            super();
        }

        @Override
        public byte[] toBuffer() {
            throw new RuntimeException("May no call this function.");
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            isEnableAoa         = (data[offset] & (1 << 3)) != 0;
            isEnableAoaCtrl     = (data[offset] & (1 << 4)) != 0;
            isBLEModeIOS        = (data[offset] & (1 << 5)) != 0;
            mobileConnected     = (data[offset] & (1 << 7)) != 0;

            mouseConnected      = (data[offset + 1] & (1 << 0)) != 0;
            keyboardConnected   = (data[offset + 1] & (1 << 1)) != 0;
            gamepadConnected    = (data[offset + 1] & (1 << 2)) != 0;
            // Example byte 0x2A: bit 1 sets keyboardConnected, and (0x2A >> 3) & 7 = 5 gives index
            // 5, while mouseConnected and gamepadConnected stay false. The sign extension of the
            // shift does not matter after the mask.
            outputResolutionIndex = (data[offset + 1] >> 3) & 0x7;
            isBleOnUpdate         = (data[offset + 1] & (1 << 6)) != 0;
            isForceLandscape      = (data[offset + 1] & (1 << 7)) != 0;

            isShowDevStatIcon     = (data[offset + 2] & (1 << 0)) != 0;
            isShowMapperBtnsView  = (data[offset + 2] & (1 << 1)) != 0;
            isOnCharge            = (data[offset + 2] & (1 << 2)) != 0;
            // The battery level is a 3-bit field, so it ranges from 0 to 7.
            batteryLevel          = (data[offset + 2] >> 3)  & 0x7;
            isMCUOnline           = (data[offset + 2] & (1 << 6)) != 0;
            isMCUOnUpdate         = (data[offset + 2] & (1 << 7)) != 0;

            isLCDOnline         = (data[offset + 3] & (1 << 0)) != 0;
            isLCDOnUpdate       = (data[offset + 3] & (1 << 1)) != 0;
            isEnableADB         = (data[offset + 3] & (1 << 2)) != 0;
            // Mode sits in bits 3–4 and quality in bits 5–6, each ranging from 0 to 3; bit 7 is
            // not read.
            mirrorMode          = (data[offset + 3] >> 3) & 0x3;
            mirrorQuality       = (data[offset + 3] >> 5) & 0x3;

            // The extended block reads bytes 4 to 6 and leaves these fields false or 0 when len is
            // 4 or less.
            if(len > 4){
                isMiracast          = (data[offset + 4] & (1 << 1)) != 0;
                isFullScreen        = (data[offset + 4] & (1 << 3)) != 0;
                isPicRecognizer     = (data[offset + 4] & (1 << 5)) != 0;

                isAudioBLEConn      = (data[offset + 5] & (1 << 2)) != 0;
                isTXRXConn          = (data[offset + 5] & (1 << 5)) != 0;
                isGlassesOnline     = (data[offset + 5] & (1 << 6)) != 0;
                isGlassesDfuMode    = (data[offset + 5] & (1 << 7)) != 0;

                // Only the low 2 bits are kept, so the ID ranges from 0 to 3.
                glassesBoardID      = data[offset + 6] & 0x03;
            }
        }
    }

    public static class LiveInfoReq extends MSGPacket {

        private boolean onEdit;
        private boolean pause;
        private boolean isMiracast;
        private boolean onTest;

        public LiveInfoReq(boolean _onEdit, boolean _pause, boolean _onTest, boolean _isMiracast) {
            onEdit  = _onEdit;
            pause   = _pause;
            onTest  = _onTest;
            isMiracast = _isMiracast;
        }

        @Override
        public byte[] toBuffer() {
            // The payload is a flag byte, three zero bytes, then a byte with isMiracast in bit 1.
            // With the type byte that is 6 bytes, so the length byte is 5.
            PacketBuffer pktBuf = new PacketBuffer(Type.MSG_LIVE, false);

            byte tmp = 0;
            // The bit order is edit in bit 0, test in bit 1 and pause in bit 2, which differs from
            // the order of the constructor arguments.
            tmp |= (onEdit ? (1) : 0);
            tmp |= ((onTest ? (1) : 0) << 1);
            tmp |= ((pause ? 1 : 0) << 2);

            pktBuf.push(tmp);
            pktBuf.push(new byte[3]);
            pktBuf.push((byte) (0
                    | ((isMiracast ? 1 : 0) << 1)));

            return pktBuf.array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {
            throw new RuntimeException("May no call this function.");
        }
    }

    /**
     * The fallback result of bufferToObject for codes with no class and for any failure while
     * creating or parsing a packet.
     */
    public static class UnknownPacket extends MSGPacket {

        String val = "";

        protected UnknownPacket() {
            super();
        }

        public UnknownPacket(byte[] buffer, int offset, int len) {
            // Keeps up to 16 bytes starting at offset as " %02x" each, stopping at the end of the
            // buffer, so {0x05, 0x7f} gives " 05 7f".
            for (int i = offset; i < offset + 16 && i < buffer.length; i++)
                val += String.format(" %02x", buffer[i]);
        }

        @Override
        public byte[] toBuffer() {
            // The only byte written is the 0x7f type, so the framed result is {0x00, 0x7f}.
            return new PacketBuffer(Type.UNKNOWN, false).array();
        }

        @Override
        public void parse(byte[] data, int offset, int len) {

        }
    }

    public static final short TYPE_SPECTRUM      = 0x01;     // PCM频谱数据
    public static final short TYPE_CHANNEL       = 0x02;     // 信道状态数据
    public static final short TYPE_BANDWIDTH     = 0x03;     // BLE带宽状态数据
    /**
     * The length byte plus the type byte at the front of every frame.
     */
    private static final int BLE_HEAD_LEN = 2;
    /**
     * Public and mutable; getDataLen reads its current value each time it is called.
     */
    public static int maxBleLen = 60;
    public static int defMtu = 120;
}
