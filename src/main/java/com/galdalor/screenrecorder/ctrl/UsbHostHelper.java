/*
 * Runs a background thread that scans attached USB devices every two seconds for either of two
 * vendor/product pairs, claims the first vendor-specific interface and sorts its first two
 * endpoints into in and out. For one of the pairs it instead sends a single control transfer,
 * releases the device and reports failure so the scan repeats. Once a device is open, the loop
 * reads with one-second bulk transfers, answers 4-byte reads with a zero heartbeat, passes other
 * reads to CtrlCenter and registers itself as CtrlCenter's AOA channel. A TimeoutChecker ends the
 * session after about three seconds without data, and the connection is then closed under the lock
 * that ioSend writes under.
 */
package com.galdalor.screenrecorder.ctrl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Host-side channel; connection and endpoint fields are set by this thread, and ioSend reads them
 * under implLock.
 */
public class UsbHostHelper extends Thread implements CtrlCenter.IOTranslationIfc {
    UsbDevice usbDevice;
    /**
     * Bit 7 of a USB endpoint address marks the device-to-host direction; 128 is that bit.
     */
    private final int IN_MARK = 128;
    
    boolean fQuit = false;
    private UsbEndpoint epOut = null;
    private UsbEndpoint epIn = null;
    private UsbDeviceConnection connection = null;
    UsbManager usbManager = null;
    private TimeoutChecker timeoutChecker = null;
    private CtrlCenter ctrlCenter = null;
    /**
     * Keeps the read loop running; cleared by the TimeoutChecker or by a failed read once the OTG
     * flag is off, and set back to true after each session closes.
     */
    private boolean isUSBHostConnect =  true;

    private UsbHostHelper(){
        ctrlCenter = CtrlCenter.getInstance();
    }

    public void setUsbManager(UsbManager usbManager){
        this.usbManager = usbManager;
    }

    public static UsbHostHelper usbHostHelper = null;

    /**
     * Creates the instance and starts its scanning thread on the first call; later calls return
     * the same thread.
     */
    public static UsbHostHelper getInstance(){
        if(usbHostHelper == null){
            usbHostHelper = new UsbHostHelper();
            usbHostHelper.start();
        }
        return usbHostHelper;
    }

    private void msg(String info){
        SGLog.msg(info);
    }

    /**
     * Returns 0 once a vendor-specific interface is claimed and its endpoints assigned, or -1. The
     * in endpoint is whichever of endpoints 0 and 1 has the direction bit set; addresses 0x01 and
     * 0x81 give epIn 0x81 and epOut 0x01.
     */
    private int init(UsbManager usbManager, UsbDevice usbDevice){
        if (usbManager.hasPermission(usbDevice)) {
            connection = usbManager.openDevice(usbDevice);
            // This pair is not used for data: it gets one control transfer, is released after half
            // a second, and init reports failure so run retries after a second.
            if (usbDevice.getVendorId() == 0x5ac && usbDevice.getProductId() == 0x12ad){
                msg("######switch mode.");
                connection.controlTransfer(97, 81, 0, 0, null, 0, 0, 1000);
                try{
                    Thread.sleep(500);
                }catch (InterruptedException ex){

                }

                connection.close();
                connection = null;
                return -1;
            }

            int ifaceCount = usbDevice.getInterfaceCount();
            msg("interface count: " + ifaceCount);
            for (int i = 0; i < ifaceCount; i++) {
                UsbInterface intf = null;
                try {
                    intf = usbDevice.getInterface(i);

                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                        // Claimed with force, which detaches any kernel driver holding the
                        // interface.
                        boolean claimed = connection.claimInterface(intf, true);
                        if (!claimed) {
                            msg("claim failure, ret: " + claimed);
                            connection.close();
                            connection = null;
                            return -1;
                        }
                        msg("endpoint count: " + intf.getEndpointCount());
                        UsbEndpoint ep0 = intf.getEndpoint(0);
                        UsbEndpoint ep1 = intf.getEndpoint(1);
                        msg("ep address, ep0: " + ep0.getAddress() + " ep1: " + ep1.getAddress());
                        if ((ep0.getAddress() & IN_MARK) != 0) {
                            epIn = ep0;
                            epOut = ep1;
                        } else {
                            epIn = ep1;
                            epOut = ep0;
                        }
                        return 0;
                    }
                } catch (Exception ex) {
                    SGLog.exception(ex);
                    msg("claim failure.");
                    connection.close();
                    connection = null;
                    return -1;
                }
            }
            return -1;
        }
        msg("no permission.");
        return -1;
    }

    /**
     * Falls back to the system USB manager from MirrorPreferenceHelper's context when none was
     * set. Returns the first listed device matching either pair, or null; exceptions are logged
     * and give null.
     */
    private UsbDevice scanDevice(){
        try {
            if (usbManager == null) {
                if (MirrorPreferenceHelper.getContext() != null) {
                    usbManager = (UsbManager) MirrorPreferenceHelper.getContext().getSystemService(Context.USB_SERVICE);
                } else {
                    SGLog.msg("MirrorPreferenceHelper.getContext() is null..");
                }
            }
            if (usbManager != null) {
                for (Map.Entry<String, UsbDevice> iter : usbManager.getDeviceList().entrySet()) {
                    UsbDevice usbDevice = iter.getValue();
                    SGLog.msg("########UsbDevice vid=" + usbDevice.getVendorId() + ",pid=" + usbDevice.getProductId());
                    if ((usbDevice.getVendorId() == 0x5ac && usbDevice.getProductId() == 0x12ad) ||
                            (usbDevice.getVendorId() == 0x18d1 && usbDevice.getProductId() == 0x2d04)){
                        return usbDevice;
                    }
                }
            }else{
                SGLog.msg("scanDevice usbManager is null...");
            }
        }catch (Exception ex0){
            ex0.printStackTrace();
        }
        return null;
    }

    /**
     * Each session finds, inits, pauses 200 ms, reads until isUSBHostConnect drops, then closes
     * and waits two seconds. Interrupts are caught inside the loop, so the thread ends only when
     * fQuit is set.
     */
    public void run(){
        byte[] read_buff = new byte[16384];
        byte[] heart_beat = {0x00, 0x00, 0x00, 0x00};
        UsbDevice usbDevice;
        int len=0;
        SGLog.msg("start usb host......");
        while (!fQuit){
            try {
                if ((usbDevice = scanDevice()) == null) {
                    Thread.sleep(2000);
                    continue;
                }
                this.usbDevice = usbDevice;
                if (init(usbManager, usbDevice) < 0) {
                    SGLog.msg("init device failure.");
                    Thread.sleep(1000);
                    continue;
                }
                SGLog.msg("open device ok.");
                Thread.sleep(200);
                while (isUSBHostConnect) {
                    len = connection.bulkTransfer(epIn, read_buff, 0, read_buff.length, 1000);
                    // The checker clears its field when it ends, so this thread keeps its own
                    // reference.
                    TimeoutChecker checker = timeoutChecker;
                    // The first read of a session, whatever it returned, registers this object
                    // with CtrlCenter and starts a checker. The OTG flag set here keeps later
                    // failed reads from ending the loop directly.
                    if(checker==null) {
                        ctrlCenter.registerIOTranslationIfc(CtrlCenter.IOType.TYPE_AOA, this);
                        checker = timeoutChecker = new TimeoutChecker();
                        checker.start();
                        MirrorPreferenceHelper.isOTGDeviceConnected = true;
                    }
                    if (len < 0) {
                        msg("usb host data in failure. ret==" + len);
                        // Failed reads end the loop only after the checker has cleared the OTG
                        // flag; otherwise they pause 100 ms and retry without flushing the
                        // checker.
                        if (!MirrorPreferenceHelper.isOTGDeviceConnected){
                            isUSBHostConnect = false;
                            msg("otg usb host disconnect close timeout timer....");
                        }
                        Thread.sleep(100);
                    } else if (len > 0) {
                        checker.flush();
                        // A 4-byte read counts as a heartbeat and is answered with four zero bytes
                        // rather than echoed.
                        if (len == 4) {
                            if (ioSend(heart_beat, 0, 4) < 0) {
                                msg("usb host heartbreak data out failure.");
                            }
                        }else{
                            ctrlCenter.dataDeliver(read_buff, 0, len);
                        }
                    }
                }
                msg("usb host listen exit.");
                if (timeoutChecker!=null) {
                    timeoutChecker.interrupt();
                }
                // Locked with ioSend's lock, so that no send uses the connection while it closes.
                implLock.lock();
                try {
                    connection.close();
                    connection = null;
                    epOut = null;
                    epIn = null;
                    // Reset so the next session's read loop can run.
                    isUSBHostConnect = true;
                } finally {
                    implLock.unlock();
                }
                Thread.sleep(2000);
            }catch (InterruptedException ex){
                ex.printStackTrace();
                SGLog.exception(ex);
                // Interrupted inside a session: the device is released before the thread ends.
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            }
        }
    }

    /**
     * Sets fQuit and stops any checker, whose exit clears isUSBHostConnect so an open session ends
     * too.
     */
    public void interrupt() {
        fQuit = true;
        super.interrupt();
        if (timeoutChecker != null){
            timeoutChecker.interrupt();
        }
    }

    /**
     * Largest amount handed to one bulk transfer; ioSend splits longer writes into chunks of this
     * size.
     */
    final int MAX_USBFS_BUFFER_SIZE = 16384;
    ReentrantLock implLock = new ReentrantLock();

    /**
     * Writes under implLock in chunks of at most 16384 bytes, e.g. 40000 bytes go as 16384, 16384
     * and 7232. A chunk that transfers a different count throws, and the call returns -1. If there
     * is no connection before a chunk, it returns len without writing further.
     */
    @Override
    public int ioSend(byte[] buffer, int offset, int len) {
        int ret;
        int pkt_count = 0;
        try {
            implLock.lock();
            int cur_len = len;
            while (cur_len > 0) {
                int pkt_len = (cur_len > MAX_USBFS_BUFFER_SIZE) ? MAX_USBFS_BUFFER_SIZE : cur_len;
                if (connection == null){
                    return len;
                }
                ret = connection.bulkTransfer(epOut, buffer, offset, pkt_len, 1000);
                if (ret != pkt_len) {
                    msg("connection.bulkTransfer===state==" + ret + ", buffer pktLen==" + pkt_len + ",pktCount=" + pkt_count);
                    SGLog.dump(buffer,0,16);
                    throw new RuntimeException("state!=len");

                }
                offset += pkt_len;
                cur_len -= pkt_len;
                pkt_count++;
            }
            if(connection!=null) {
                if ((len % 512) == 0) {//如果包的大小恰好是mxps的倍数.则需要补充一个zero-bit packet.
                    connection.bulkTransfer(epOut, buffer, 0, 0, 1000);
                }
                ret = len;
            }else{
                ret = -1;
            }
        }catch(Exception ex){
            SGLog.exception(ex);
            ret = -1;
        }finally {
            implLock.unlock();
        }
        return ret;
    }

    /**
     * Counts 100 ms steps and ends on the 30th without a flush, about three seconds of silence, or
     * when interrupted. On exit it stops the read loop, unregisters from CtrlCenter, clears
     * timeoutChecker so the next session's first read starts a new checker, and clears the OTG
     * flag.
     */
    class TimeoutChecker extends Thread {
        int timeCount = 0;
        boolean fQuit = false;

        public void flush(){timeCount = 0;}

        public void interrupt() {
            fQuit = true;
            super.interrupt();
        }

        @Override
        public void run() {
            try {
                while (!fQuit) {
                    if (++timeCount == 30) {
                        SGLog.msg("usb host long time no receive data.");
                        break;
                    }
                    Thread.sleep(100);
                }
            }catch (InterruptedException interEx1){

            }
            isUSBHostConnect = false;
            ctrlCenter.unregisterIOTranslationIfc();
            timeoutChecker = null;
            MirrorPreferenceHelper.isOTGDeviceConnected = false;
            SGLog.msg("timer close usb host reader end");
        }
    }
}
