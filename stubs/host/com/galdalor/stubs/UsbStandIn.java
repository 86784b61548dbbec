/*
 * Stand-in for the USB transport between the phone and the glasses, which Robolectric lacks
 * (Robolectric shadows, named in robolectric.properties). It joins the glasses stand-in to the app's
 * USB link in both of the phone's roles and keeps USB's packet boundaries: each write of the
 * glasses reaches the app as one read.
 * - Accessory (the glasses are the USB host; plugInAccessory): openAccessory gives the app a
 *   descriptor that carries data both ways, its end of a loopback datagram pair (a frame is at most
 *   64 KiB). Pulling the cable closes the glasses' end, and the app's pending read fails, as the
 *   accessory driver's does. An ended accessory (plugInEndedAccessory) gives a descriptor that comes
 *   to the end of its stream, as of glasses that closed their end: at once on odd opens, after the
 *   glasses' first heartbeat on even ones.
 * - Host mode (the glasses are a USB device, vid/pid 0x18d1/0x2d04 with a vendor interface and two
 *   bulk endpoints; plugInDevice): bulkTransfer on the IN endpoint gives one transfer that the
 *   glasses sent, or -1 after its timeout when none waits; on the OUT endpoint it hands the bytes
 *   to the glasses. Once the cable is pulled every transfer fails.
 */
package com.galdalor.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class UsbStandIn {
    private static volatile GlassesStandIn accessoryGlasses;
    private static volatile HostLink hostLink;
    private static volatile UsbDevice device;
    private static volatile boolean endedAccessory;
    private static final AtomicInteger accessoryOpens = new AtomicInteger();

    private UsbStandIn() {
    }

    private static Manager manager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /** Plugs the glasses in as the USB host: the phone sees their accessory, with permission. */
    public static UsbAccessory plugInAccessory(GlassesStandIn glasses) {
        UsbAccessory accessory = new UsbAccessory("Galdalor", "AR Glasses", "glasses", "1.0", "", "0001");
        accessoryGlasses = glasses;
        endedAccessory = false;
        manager().setAttachedUsbAccessory(accessory);
        manager().grantPermission(accessory);
        return accessory;
    }

    /** Plugs in an accessory of glasses that have closed their end: each open ends its stream. */
    public static UsbAccessory plugInEndedAccessory() {
        accessoryOpens.set(0);
        UsbAccessory accessory = plugInAccessory(null);
        endedAccessory = true;
        return accessory;
    }

    /** How many times the app has opened the accessory. */
    public static int accessoryOpens() {
        return accessoryOpens.get();
    }

    /** Plugs the glasses in as a USB device of the phone, with permission. */
    public static UsbDevice plugInDevice(GlassesStandIn glasses) {
        UsbInterface vendor = new UsbInterface(0, 0, "glasses", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        vendor.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "glasses", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{vendor});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, 0x2d04, 0, 0, 0, "Galdalor",
                "AR Glasses", "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build((IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                        new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> null));
        HostLink link = new HostLink();
        hostLink = link;
        glasses.connectUsb(link.fromPhone, link.toPhone, link);
        manager().addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Pulls the cable: the accessory or device is gone from the phone, and the glasses' link with it. */
    public static void unplug(GlassesStandIn glasses) {
        manager().setAttachedUsbAccessory(null);
        if (device != null) {
            manager().removeUsbDevice(device);
        }
        accessoryGlasses = null;
        glasses.close();
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {

        @Resetter
        public static void reset() {
            ShadowUsbManager.reset();
            accessoryGlasses = null;
            hostLink = null;
            device = null;
        }

        /** The app's end of a link to the glasses plugged in as an accessory; null with none. */
        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            int opens = accessoryOpens.incrementAndGet();
            if (endedAccessory) {
                try {
                    File end = File.createTempFile("accessory", ".end");
                    end.deleteOnExit();
                    if (opens % 2 == 0) {
                        Files.write(end.toPath(), new byte[4]);
                    }
                    return ParcelFileDescriptor.open(end, ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            GlassesStandIn glasses = accessoryGlasses;
            if (glasses == null) {
                return null;
            }
            accessoryGlasses = null;
            try {
                AccessoryLink link = new AccessoryLink();
                glasses.connectUsb(new BufferedInputStream(Channels.newInputStream(link.glasses), 65536),
                        Channels.newOutputStream(link.glasses), link);
                return new ParcelFileDescriptor(link.phoneDescriptor);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            HostLink link = hostLink;
            return link == null ? -1 : link.transfer(endpoint, buffer, offset, length, timeout);
        }
    }

    /**
     * The accessory's data: a connected loopback datagram pair. A datagram is read whole: the
     * glasses read theirs through a buffer as large as a datagram, the app reads one a read.
     */
    static final class AccessoryLink implements Closeable {
        final DatagramChannel glasses = DatagramChannel.open();
        final DatagramChannel phone = DatagramChannel.open();
        final FileDescriptor phoneDescriptor;

        AccessoryLink() throws IOException {
            glasses.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            phone.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            glasses.connect(phone.getLocalAddress());
            phone.connect(glasses.getLocalAddress());
            try {
                Method getFD = phone.getClass().getMethod("getFD");
                getFD.setAccessible(true);
                phoneDescriptor = (FileDescriptor) getFD.invoke(phone);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }

        /**
         * Closes the glasses' end. Datagrams from the phone's end then find nobody, and the error that
         * comes back fails the app's pending read, as the driver's reads fail once the cable is out;
         * sent again until the app has closed its descriptor (for two seconds at most), since the
         * glasses' port is freed only when their reader has left it.
         */
        @Override
        public void close() throws IOException {
            glasses.close();
            for (int i = 0; i < 40 && phoneDescriptor.valid(); i++) {
                try {
                    phone.write(ByteBuffer.allocate(4));
                } catch (IOException e) {
                    // the error came back to this write, or the app closed its end meanwhile
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The bulk endpoints of the glasses' device: one IN transfer for each write of the glasses. */
    static final class HostLink implements Closeable {
        private static final byte[] END = new byte[0];
        final BlockingQueue<byte[]> toPhoneTransfers = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> fromPhoneTransfers = new LinkedBlockingQueue<>();
        volatile boolean closed;

        final OutputStream toPhone = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (closed) {
                    throw new IOException("unplugged");
                }
                toPhoneTransfers.add(Arrays.copyOfRange(b, off, off + len));
            }
        };

        /** The OUT transfers, read by the glasses as one stream. */
        final InputStream fromPhone = new InputStream() {
            private byte[] transfer = new byte[0];
            private int position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (position == transfer.length) {
                    try {
                        transfer = fromPhoneTransfers.take();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    position = 0;
                    if (transfer == END) {
                        fromPhoneTransfers.add(END);
                        return -1;
                    }
                }
                int n = Math.min(len, transfer.length - position);
                System.arraycopy(transfer, position, b, off, n);
                position += n;
                return n;
            }
        };

        int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (closed) {
                return -1;
            }
            if ((endpoint.getAddress() & UsbConstants.USB_DIR_IN) == 0) {
                if (length > 0) {
                    fromPhoneTransfers.add(Arrays.copyOfRange(buffer, offset, offset + length));
                }
                return length;
            }
            try {
                byte[] next = toPhoneTransfers.poll(timeout, TimeUnit.MILLISECONDS);
                if (next == null || closed) {
                    return -1;
                }
                int n = Math.min(length, next.length);
                System.arraycopy(next, 0, buffer, offset, n);
                return n;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        @Override
        public void close() {
            closed = true;
            fromPhoneTransfers.add(END);
        }
    }
}
