/*
 * Defines the control messages exchanged with the mobile client and converts them between objects
 * and packets. A packet starts with a 4-byte length and a 4-byte ASCII type token, then the int
 * magic and int value handled by parse and toBuffer. Each subclass appends its own fields after
 * those, and its parse reads them in the same order its toBuffer writes them. Incoming bytes go
 * through factory, which uses Type to pick the subclass from the token and lets that subclass's
 * parse consume its fields from the shared StreamParser. Outgoing messages set type in their
 * constructor and are then serialized with toBuffer, except StreamData, which builds its packet
 * array up front, partly from a small shared pool that recycle refills.
 */
package com.galdalor.screenrecorder.ctrl;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Random;

/**
 * 通信数据每个都有4字节的消息类型
 *
 */
public class ClientMessage {

	/**
	 * Random per instance, so an outgoing message carries a magic without setting one; parse
	 * overwrites it with the received value.
	 */
	public int magic = new Random().nextInt();
	protected StreamParser sp = null;
	protected ByteStream bs = null;
	/**
	 * Set by the outgoing constructors or by parse; instances from no-argument constructors keep
	 * null until parse runs.
	 */
	public Type type;
	/**
	 * General int sent right after magic; Reply uses it as its whole payload.
	 */
	public int value;

	public enum Type {
		TYPE_UNKNOWN("????", Unknown.class), // 未知命令.
		TYPE_SYNC("SYNC", Sync.class), // 同步
		TYPE_REPLY("RPLY", Reply.class), // 回复
		TYPE_START_MIRROR("STAR", StartMirror.class), // 开始镜像
		TYPE_STOP_MIRROR("STOP", StopMirror.class), // 停止镜像
		TYPE_STREAM_DATA("SDAT", StreamData.class), // 流
		TYPE_TEST("TEST", Test.class), // 测试
		TYPE_VIDEO_INFO("VIFO", VideoInfo.class), // 视频信息
		TYPE_UPGRADE("UGRD", UpgradeRequest.class), // 升级
		TYPE_UPGRADE_PATCH("UGRP", UpgradePatchRequest.class), // 升级patch
		TYPE_REQ_DEVICEINFO("QINF", RequestDeviceInfo.class), // 请求手机序列号等信息
		TYPE_RET_DEVICEINFO("TINF", ReplyDeviceInfo.class), // 回复手机序列号
		TYPE_SET_ROTATION("SROT", SetRotation.class), // 设置旋转角度。
		TYPE_SET_ENABLE_AOA("EAOA", EnableAoa.class), // 设置是否启用Aoa通道。
		TYPE_TCP_FORWARD("TCPF", TcpForward.class), // tcp端口转发消息。
		TYPE_MOBILE_SCREEN_SIZE("MBSS", MobileScreenSize.class),; // 当前的手机屏幕大小。

		private String val;

		/**
		 * Filled once by the constructor; toArray returns this same array, so callers share it and
		 * must not change it.
		 */
		private byte valToken[] = new byte[4];

		/**
		 * 转为客户端使用的序列格式。
		 * 
		 * @return
		 */
		public byte[] toArray() {
			return valToken;
		}

		/**
		 * 从字节数组中获得值。如果匹配不到任何类型，则返回TYPE_UNKNOWN。
		 * 
		 * @param bs
		 * @param offset
		 * @return
		 */
		public static Type valueOf(byte bs[], int offset) {
			try {
				// Reads exactly four bytes from offset; if the array ends first, the exception is
				// caught below and TYPE_UNKNOWN is returned, as it is for a token that matches no
				// constant.
				String val = new String(bs, offset, 4);
				Type[] types = Type.values();
				for (Type t : types) {
					if (val.equals(t.val)) {
						return t;
					}
				}
			} catch (Exception e) {
				SGLog.exception(e);
			}
			return TYPE_UNKNOWN;
		}

		private Type(String val, Class cls) {
			try {
				// Only the first four bytes of the token are copied.
				System.arraycopy(val.getBytes("ascii"), 0, this.valToken, 0, 4);
			} catch (UnsupportedEncodingException e) {
			}
			this.val = val;
			this.cls = cls;

		}

		/**
		 * factory instantiates this class reflectively, so it needs an accessible no-argument
		 * constructor; without one factory ends in its catch and returns Unknown.
		 */
		private Class cls;
	}

	public static class SetRotation extends ClientMessage {
		public int angle = 0;

		public SetRotation(int dir) {
			this.angle = dir;
			type = Type.TYPE_SET_ROTATION;
		}

		@Override
		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			pbuf.push(angle);
			return pbuf;
		}
	}

	public static class ReplyDeviceInfo extends ClientMessage {
		public int resolutionIndex;
		public String devVer;
		public String devId;
		public String mobileIp;
		public String language;
		public boolean isEnableAoa = false;

		@Override
		public void parse(byte[] buf, int offset, int size) {
			// Body after magic and value: int resolutionIndex, then fixed-width zero-padded text
			// fields of 16, 20, 32 and 32 bytes, then one flag byte, 105 bytes in all.
			super.parse(buf, offset, size);
			resolutionIndex = sp.nextInt();

			// devid
			byte[] ser = new byte[16];
			sp.getBytes(ser, 0, ser.length);
			// String.trim strips characters at or below space from both ends, which removes the
			// zero padding; "ABC" followed by 13 zero bytes gives "ABC".
			devId = new String(ser).trim();

			// IP
			ser = new byte[20];
			sp.getBytes(ser, 0, ser.length);
			mobileIp = new String(ser).trim();

			// Ver
			ser = new byte[32];
			sp.getBytes(ser, 0, ser.length);
			devVer = new String(ser).trim();

			// Language information.
			ser = new byte[32];
			sp.getBytes(ser, 0, ser.length);
			language = new String(ser).trim();

			// 是否启用aoa通道。
			int enableAoa = sp.nextByte();
			// Only the byte 1 enables; any other value keeps false, matching EnableAoa, which
			// writes 1 or 0.
			if (enableAoa == 1) {
				isEnableAoa = true;
			}
		}

	}

	public static class RequestDeviceInfo extends ClientMessage {
		public RequestDeviceInfo() {
			type = Type.TYPE_REQ_DEVICEINFO;
		}

		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			return pbuf;
		}
	}

	public static class UpgradePatchRequest extends ClientMessage {
		String addr;

		public UpgradePatchRequest(String addr) {
			type = Type.TYPE_UPGRADE_PATCH;
			this.addr = addr;
		}

		@Override
		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			try {
				// The address goes out as a fixed 128-byte zero-padded field; an ASCII form longer
				// than 128 bytes makes arraycopy throw an IndexOutOfBoundsException, which this
				// catch does not handle.
				byte[] temp = addr.getBytes("ascii");
				byte addrB[] = new byte[128];
				System.arraycopy(temp, 0, addrB, 0, temp.length);
				pbuf.push(addrB);
				return pbuf;
			} catch (UnsupportedEncodingException e) {
				SGLog.exception(e);
			}
			// Reached only when the ascii charset is unsupported, in which case the caller gets
			// null.
			return null;
		}
	}

	public static class EnableAoa extends ClientMessage {
		public boolean enableAoa = false;

		public EnableAoa(boolean enableAoa) {
			type = Type.TYPE_SET_ENABLE_AOA;
			this.enableAoa = enableAoa;
		}

		@Override
		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			// Sent as a single byte: 1 for true, 0 for false.
			byte val = enableAoa ? (byte) 1 : 0;
			pbuf.push(val);
			return pbuf;
		}

	}

	/**
	 * 当前的手机屏幕大小，只用于发送。
	 * 
	 */
	public static class MobileScreenSize extends ClientMessage {
		public int width;
		public int height;

		/**
		 * Leaves type null; since parse throws, factory turns an incoming MBSS packet into
		 * Unknown.
		 */
		public MobileScreenSize() {
		}

		public MobileScreenSize(int width, int height) {
			type = Type.TYPE_MOBILE_SCREEN_SIZE;
			this.width = width;
			this.height = height;
		}

		@Override
		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			pbuf.push(width);
			pbuf.push(height);
			return pbuf;
		}

		@Override
		public void parse(byte[] buf, int offset, int size) {
			throw new RuntimeException("not parse here.");
		}
	}

	public static class UpgradeRequest extends ClientMessage {
		String addr;

		public UpgradeRequest(String addr) {
			type = Type.TYPE_UPGRADE;
			this.addr = addr;
		}

		@Override
		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			try {
				// Same 128-byte layout as UpgradePatchRequest; only the type token differs.
				byte[] temp = addr.getBytes("ascii");
				byte addrB[] = new byte[128];
				System.arraycopy(temp, 0, addrB, 0, temp.length);
				pbuf.push(addrB);
				return pbuf;
			} catch (UnsupportedEncodingException e) {
				SGLog.exception(e);
			}
			return null;
		}
	}

	public static class TcpForward extends ClientMessage {
		/**
		 * Values for cmd, sent as one byte ahead of the two ids.
		 */
		public static final byte CMD_DATA = 0;
		public static final byte CMD_OPEN = 1;
		public static final byte CMD_CLOSE = 2;
		byte cmd;
		public int localid;
		public int remoteid;
		byte[] data = null;

		public TcpForward() {

		}

		public TcpForward(byte cmd, int localid, int remoteid, byte bs[], int offset, int size) {
			this.cmd = cmd;
			type = Type.TYPE_TCP_FORWARD;
			// A zero-filled array of size bytes, replaced by a copy of bs only when bs is non-null
			// and size is positive; a null bs with size 3 still sends three zero bytes, and a
			// negative size throws NegativeArraySizeException here.
			data = new byte[size];
			this.localid = localid;
			this.remoteid = remoteid;

			if (bs != null && size > 0) {
				data = new byte[size];
				System.arraycopy(bs, offset, data, 0, size);
			}
		}

		@Override
		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			pbuf.push(cmd);
			pbuf.push(localid);
			pbuf.push(remoteid);
			if (data != null) {
				pbuf.push(data.length);
				pbuf.push(data, 0, data.length);
			} else {
				// With no data, a zero length is sent and no payload follows.
				pbuf.push(0);
			}
			return pbuf;
		}

		public void parse(byte[] buf, int offset, int size) {
			super.parse(buf, offset, size);
			cmd = sp.nextByte();
			localid = sp.nextInt();
			remoteid = sp.nextInt();
			// Rejects a wire length that is negative or larger than the packet or than the array
			// after offset; size 40 with length 100 throws IllegalArgumentException, which factory
			// turns into Unknown.
			int dataSize = checkDataSize(sp.nextInt(), buf, offset, size);
			data = new byte[dataSize];
			sp.getBytes(data, 0, dataSize);
		}
	}

	public static class Test extends ClientMessage {
		byte data[] = null;
		int id;

		public Test(int id, byte bs[]) {
			this.id = id;
			type = Type.TYPE_TEST;
			data = bs;
		}

		public Test() {
		}

		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			pbuf.push(id);
			pbuf.push(data.length);
			pbuf.push(data, 0, data.length);
			return pbuf;
		}

		public void parse(byte bs[], int offset, int size) {
			super.parse(bs, offset, size);
			id = sp.nextInt();
			// Same length check as TcpForward before allocating.
			int dataSize = checkDataSize(sp.nextInt(), bs, offset, size);
			data = new byte[dataSize];
			sp.getBytes(data, 0, dataSize);
		}
	}

	/**
	 * 视频信息。
	 * 
	 */
	public static class VideoInfo extends ClientMessage {
		int width, height, fps, isBframe;

		public VideoInfo(int w, int h, int fps, int isBframe) {
			type = Type.TYPE_VIDEO_INFO;
			width = w;
			height = h;
			this.fps = fps;
			this.isBframe = isBframe;
		}

		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			pbuf.push(width);
			pbuf.push(height);
			pbuf.push(fps);
			pbuf.push(isBframe);

			return pbuf;
		}
	}

	/**
	 * 传输的媒体流。
	 * 
	 */
	public static class StreamData extends ClientMessage {
		/**
		 * Header of eight 4-byte fields: length, type, magic, value, width, height, fps and
		 * bitstream size; getVideoBuffer patches the first and last in place.
		 */
		private static final int headSize = 32;
		int width, height, fps;
		byte[] data = null;
		int dataSize = 0;

		public StreamData(ByteBuffer bb, int w, int h, int fps) {
			type = Type.TYPE_STREAM_DATA;
			width = w;
			height = h;
			this.fps = fps;
			getVideoBuffer(bb);
		}

		/**
		 * Builds a fresh packet without the pool; the array from pbuf may be longer than the
		 * packet, so readers use getPacketSize, not data.length.
		 */
		public StreamData(byte[] bs, int offset, int size, int w, int h, int fps) {
			type = Type.TYPE_STREAM_DATA;
			width = w;
			height = h;
			this.fps = fps;
			PacketBuffer pbuf = getHeadBuffer(size);
			pbuf.push(bs, offset, size);
			data = pbuf.array();
			dataSize = pbuf.size();
		}

		private PacketBuffer getHeadBuffer(int bitstreamSize) {
			PacketBuffer pbuf = super.toBuffer();
			pbuf.push(width);
			pbuf.push(height);
			pbuf.push(fps);
			pbuf.push(bitstreamSize);
			return pbuf;
		}

		/**
		 * Shared by all instances and threads; holds arrays returned through recycle for
		 * getVideoBuffer to reuse.
		 */
		private static LinkedList<byte[]> cache = new LinkedList<byte[]>();

		private void getVideoBuffer(ByteBuffer bb) {
			int size = bb.remaining();
			byte[] buf;
			// Buffers come from a shared pool, so this lock covers both the check and the removal.
			// A buffer is at least 1 MiB, larger for a frame that needs more. Every buffer, new or
			// reused, gets this packet's header bytes from getHeadBuffer(0); the two size fields
			// are written below.
			synchronized (cache) {
				// A head buffer that is too small stays in the list; a new one is placed in front
				// of it and taken instead, e.g. a 2,000,000-byte frame gets a 2,000,032-byte
				// array.
				if (cache.size() == 0 || cache.peek().length < headSize + size) {
					byte[] newBuf = new byte[Math.max(1024 * 1024, headSize + size)];

					cache.addFirst(newBuf);
				}

				buf = cache.remove();
				PacketBuffer pbuf = getHeadBuffer(0);
				System.arraycopy(pbuf.array(), 0, buf, 0, headSize);
				data = buf;
			}

			// For a 1000-byte frame, packetSize is 1032: bytes 0–3 become 0x08, 0x04, 0, 0 and
			// bytes 28–31 become 0xE8, 0x03, 0, 0, least significant byte first.
			int packetSize = headSize + size;
			dataSize = packetSize;

			// 更新mediaSize
			buf[headSize - 4] = (byte) (size & 0xFF);
			buf[headSize - 3] = (byte) ((size >> 8) & 0xFF);
			buf[headSize - 2] = (byte) ((size >> 16) & 0xFF);
			buf[headSize - 1] = (byte) ((size >> 24) & 0xFF);

			buf[0] = (byte) (packetSize & 0xFF);
			buf[1] = (byte) ((packetSize >> 8) & 0xFF);
			buf[2] = (byte) ((packetSize >> 16) & 0xFF);
			buf[3] = (byte) ((packetSize >> 24) & 0xFF);
			// Copies the whole remaining frame, leaving bb at its limit.
			bb.get(buf, headSize, bb.remaining());
		}

		/**
		 * 重新用于存储
		 * 
		 * @param bs
		 */
		public static void recycle(byte bs[]) {
			// Keeps at most two arrays; any further array is dropped. A pooled array can be handed
			// to the next StreamData, so it should be recycled only after its packet is no longer
			// needed.
			synchronized (cache) {
				if (cache.size() < 2) {
					cache.add(bs);
				} else {
					SGLog.msg("FIXME!!!too much cache, release some.");
				}
			}
		}

		/**
		 * Only the first getPacketSize bytes of getPacketArray form the packet; a pooled array is
		 * usually larger.
		 */
		int getPacketSize() {
			return dataSize;
		}

		byte[] getPacketArray() {
			return data;
		}
	}

	/**
	 * 停止镜像。
	 * 
	 */
	public static class StopMirror extends ClientMessage {

	}

	/**
	 * 开始镜像。
	 * 
	 */
	public static class StartMirror extends ClientMessage {
		int w, h;
		int bitrate;

		public void parse(byte[] buf, int offset, int size) {
			super.parse(buf, offset, size);
			// Body: width, height and bitrate as three ints, in that order.
			w = sp.nextInt();
			h = sp.nextInt();
			bitrate = sp.nextInt();
		}

	}

	/**
	 * 未知消息。
	 * 
	 */
	public static class Unknown extends ClientMessage {

	}

	/**
	 * 回应。
	 * 
	 */
	public static class Reply extends ClientMessage {
		public Reply() {
		}

		/**
		 * The reply code travels in the base value field; there is no further body.
		 */
		public Reply(int value) {
			type = Type.TYPE_REPLY;
			this.value = value;
		}

		public void parse(byte[] buf, int offset, int size) {
			super.parse(buf, offset, size);
		}
	}

	/**
	 * 同步消息体。
	 * 
	 */
	public static class Sync extends ClientMessage {
		public short version; // 协议版本。
		public short vid, pid;

		/**
		 * 判断是否为Sync消息。
		 * 
		 * @param bs
		 * @param offset
		 * @param size
		 * @return
		 */
		// 长度4字节 + 类型4字节 + magic 4字节 + value 4字节 + 3个short。
		public static boolean isSync(byte bs[], int offset, int size) {
			// 22 is the exact size of a Sync packet, so any other size returns false before the
			// type is read.
			if (size == 22) {
				try {
					Type t = Type.valueOf(bs, offset + 4);
					if (t == Type.TYPE_SYNC) {
						return true;
					}
				} catch (Exception e) {
					return false;
				}
			}
			return false;
		}

		public void parse(byte[] buf, int offset, int size) {
			super.parse(buf, offset, size);
			// Three shorts after magic and value, in the order toBuffer writes them.
			version = sp.nextShort();
			vid = sp.nextShort();
			pid = sp.nextShort();
		}

		public PacketBuffer toBuffer() {
			PacketBuffer pbuf = super.toBuffer();
			pbuf.push(version);
			pbuf.push(vid);
			pbuf.push(pid);
			return pbuf;
		}
	}

	/**
	 * 解析为ClientMessage实例。
	 * 
	 * @param bs
	 * @param offset
	 * @param size
	 * @return
	 */
	public static ClientMessage factory(byte bs[], int offset, int size) {

		try {
			// offset points at the length field, so the token is read at offset+4.
			Type t = Type.valueOf(bs, offset + 4);
			ClientMessage msg = (ClientMessage) t.cls.newInstance();
			msg.parse(bs, offset, size);
			return msg;
		} catch (Exception e) {
			SGLog.msg("parse message failure.");
			SGLog.dump(bs, offset, 32);
			SGLog.exception(e);
		}
		// Any failure, whether reflection, parse or a bad length, ends here; the returned Unknown
		// has a null type and a random magic, not the received values.
		return new ClientMessage.Unknown();
	}

	/**
	 * 解析数据包。
	 * 
	 * @param bs
	 * @param offset
	 *            头信息的offset.
	 * @param size
	 *            整个包的大小。
	 */
	public void parse(byte bs[], int offset, int size) {
		// 跳过4字节长度头，读取4字节类型
		type = Type.valueOf(bs, offset + 4);
		// The parser starts past the length and type, so magic and value come first and subclasses
		// continue from there.
		sp = new StreamParser(bs, offset + 4 + 4, size - 4);

		magic = sp.nextInt();
		value = sp.nextInt();
	}

	private static int checkDataSize(int dataSize, byte bs[], int offset, int size) {
		// Out-of-range lengths throw instead of allocating; a size equal to the packet size still
		// passes.
		if (dataSize < 0 || dataSize > size || dataSize > bs.length - offset) {
			throw new IllegalArgumentException("invalid data size: " + dataSize);
		}
		return dataSize;
	}

	public PacketBuffer toBuffer() {
		PacketBuffer pbuf = new PacketBuffer();
		// Writes type, magic and value in the order parse reads them; StreamData relies on the
		// resulting array holding the 4-byte length slot ahead of these.
		pbuf.push(type.toArray());
		pbuf.push(magic);
		pbuf.push(value);
		return pbuf;
	}
}
