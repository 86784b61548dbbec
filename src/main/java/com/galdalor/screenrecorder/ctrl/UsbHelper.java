/*
 * Runs a background thread that polls once a second for a USB accessory and opens it after it has
 * been seen on three consecutive polls. It then reads from the accessory's descriptor until the
 * stream ends, fails or goes quiet, echoing 4-byte reads back as heartbeats and passing other
 * reads to CtrlCenter. Progress is published through MirrorStateLiveData. Three watchdogs run
 * alongside: a one-second connect timer that raises a loading timeout, a read timer that closes
 * the input stream if the first data-phase read stalls, and a TimeoutChecker thread that
 * disconnects after about six seconds without data. CtrlCenter writes arrive through ioSend and
 * share the synchronized send with heartbeat echoes.
 */
package com.galdalor.screenrecorder.ctrl;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.galdalor.screenrecorder.bean.MirrorStateLiveData;
import com.galdalor.screenrecorder.service.MainService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One object both owns the accessory read thread and serves as CtrlCenter's AOA channel once data
 * flows; its stream and timer fields are shared between this thread, the Timer threads and the
 * TimeoutChecker.
 */
public class UsbHelper extends Thread implements CtrlCenter.IOTranslationIfc{

    private static UsbHelper instance = null;

    private UsbManager usbManager = null;
    private CtrlCenter ctrlCenter = null;
    private TimeoutChecker timeoutChecker = null;
    private Context context;
    /**
     * Set by interrupt; checked by the polling loop and both read loops of run.
     */
    private boolean fQuit = false;
    private UsbAccessory usbAccessory = null;
    private ParcelFileDescriptor pfd = null;
    private boolean fOpen = true;
    private FileInputStream mInputStream = null;
    private FileOutputStream mOutputStream = null;
    private ReentrantLock lock = new ReentrantLock();
    private Condition waitCond = lock.newCondition();
    private String TAG = UsbHelper.class.getSimpleName();
    private Timer heartTimer;
    private Timer readTimer;
    private Timer usbConnectTimer;
    /**
     * Tick counter for the connect timer; run resets it when a session opens and when the data
     * phase begins, restarting the countdown.
     */
    private int connectTimeout = 0;
    private boolean isRegisterIO = false;

    private UsbHelper(){
        ctrlCenter = CtrlCenter.getInstance();
    }

    /**
     * Creates the instance and starts its polling thread on the first call; later calls return the
     * same running thread.
     */
    public static UsbHelper getInstance(){
        if(instance==null) {
            instance = new UsbHelper();
            instance.start();
        }
        return instance;
    }

    /**
     * run opens the accessory with this manager, while searchAccessory fetches its own from the
     * service context, so this must be set before an accessory is found.
     */
    public void setUsbManager(UsbManager usbManager){
        this.usbManager = usbManager;
    }

    /**
     * Compares by serial and model when both serials are non-empty, otherwise by model alone;
     * serials "A" and "B" with equal models give false, while an empty serial on either side with
     * equal models gives true.
     */
    private boolean isAccessorySame(UsbAccessory ua1, UsbAccessory ua2){
        if(!TextUtils.isEmpty(ua1.getSerial()) && !TextUtils.isEmpty(ua2.getSerial())) {
            if (ua1.getSerial().equals(ua2.getSerial())) {
                if (ua1.getModel().equals(ua2.getModel())) {
                    return true;
                }
            }
        }else if(ua1.getModel().equals(ua2.getModel())){
            return true;
        }
        return false;
    }

    /**
     * The quit flag is set before interrupting so loops woken from sleep stop; the current
     * TimeoutChecker is also stopped, which runs its disconnect path.
     */
    public void interrupt() {
        fQuit = true;
        super.interrupt();
        if(timeoutChecker!=null){
            timeoutChecker.interrupt();
        }
    }

    @Override
    public int ioSend(byte[] buffer, int offset, int len) {
        // Returns len on success, or -1 when no output stream is open or the write fails.
        return send(buffer, offset, len);
    }

    /**
     * Ticks every second starting now. It stops itself once the state reaches a connected or
     * disconnected value; otherwise the tick that sees connectTimeout at 26, about 26 seconds in,
     * publishes DEVICE_LOADING_TIMEOUT.
     */
    private void startUSBConnectTimer(){
        SGLog.msg(TAG + " startUSBConnectTimer........");
        connectTimeout = 0;
        usbConnectTimer = new Timer();
        usbConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(MirrorStateLiveData.getInstance().getValue() != null) {
                    int mirrorState = MirrorStateLiveData.getInstance().getValue();
                    if (mirrorState == MirrorStateLiveData.DEVICE_ACB_AND_AR_CONNECT
                            || mirrorState == MirrorStateLiveData.DEVICE_AR_DISCONNECT
                            || mirrorState == MirrorStateLiveData.DEVICE_DISCONNCET) {
                        // Cancelling stops later ticks only; the rest of this tick still runs and
                        // increments the counter.
                        cancelUSBConnectTimer();
                    }
                }
                if(connectTimeout > 25){
                    SGLog.msg(TAG + " usb loading timeout......");
                    setMirrorState(MirrorStateLiveData.DEVICE_LOADING_TIMEOUT);
                    cancelUSBConnectTimer();
                }
                connectTimeout++;
            }
        }, 0,1000);
    }

    /**
     * Does nothing when no timer exists; the field is nulled because a cancelled Timer takes no
     * new tasks, so the next start builds a fresh one.
     */
    private void cancelUSBConnectTimer(){
        if(usbConnectTimer != null) {
            SGLog.msg(TAG + " cancelUSBConnectTimer......");
            usbConnectTimer.cancel();
            usbConnectTimer.purge();
            usbConnectTimer = null;
        }
    }

    /**
     * Restarts the connect countdown from zero and publishes DEVICE_CONNECTING.
     */
    private void setLoadingState(){
        cancelUSBConnectTimer();
        startUSBConnectTimer();
        setMirrorState(MirrorStateLiveData.DEVICE_CONNECTING);
    }

    /**
     * Returns the first listed accessory only if permission is held, otherwise null. A find
     * restarts the loading countdown unless the state is already DEVICE_CONNECTING, so repeated
     * polls while loading do not reset it. The exception thrown without a service context reaches
     * run's outer catch and ends the thread.
     */
    private UsbAccessory searchAccessory(){
        if(MainService.getServiceContext() == null){
            throw new RuntimeException("service is not ready here");
        }
        UsbManager usbManager = (UsbManager) MainService.getServiceContext().getSystemService(Context.USB_SERVICE);
        UsbAccessory[] usbAccessories = usbManager.getAccessoryList();
        if(usbAccessories!=null && usbAccessories[0]!=null) {
            SGLog.msg(TAG + " found usbAccessory: " + usbAccessories);
            boolean permission = usbManager.hasPermission(usbAccessories[0]);
            if(permission){
                if(MirrorStateLiveData.getInstance().getValue() == null){
                    setLoadingState();
                }else if(MirrorStateLiveData.getInstance().getValue() != MirrorStateLiveData.DEVICE_CONNECTING){
                    setLoadingState();
                }
                return usbAccessories[0];
            }else{
                SGLog.msg(TAG + " no accessory permission");
            }
        }else if(usbAccessories!=null) {
            UsbAccessory accessory = usbAccessories[0];
        }
        return null;
    }

    /**
     * Each pass of the outer loop polls, opens, handshakes, reads data, tears down and pauses 4
     * seconds. An InterruptedException from the polling sleeps falls to the outer catch and ends
     * the thread.
     */
    @Override
    public void run() {
        int len = 0;
        // One buffer is reused by every read, which is why heartbeat echoes in the data phase copy
        // their bytes before being queued.
        byte[] buffer = new byte[102400];
        SGLog.msg(TAG + " start read pfd.");
        try{
            // number of consecutive polls that found the accessory
            int count = 0;
            while(!fQuit){
                Thread.sleep(1000);
                UsbAccessory accessory = searchAccessory();
                if(accessory==null){
                    count = 0;
                    continue;
                }

                // open only after the accessory was found on three consecutive polls
                if (count < 2){
                    count++;
                    continue;
                }
                // Reset so that after a failed open or a finished session the accessory again
                // needs three consecutive finds.
                count = 0;

                // A null descriptor means the open failed; the loop waits one extra second before
                // polling again.
                pfd = usbManager.openAccessory(accessory);
                if(pfd == null){
                    SGLog.msg(TAG + " open accessory failure pfd=null, usbAccessory: " + accessory);
                    Thread.sleep(1000);
                    continue;
                }
                connectTimeout = 0;
                SGLog.msg(TAG + " isUSBAOAConnect true..........");
                MirrorPreferenceHelper.isUSBAOAConnect = true;

                    mInputStream = new FileInputStream(pfd.getFileDescriptor());
                    mOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    try {
                        SGLog.msg(TAG + " receive first heartbreak..");
                        // Handshake phase: reads are discarded until one returns exactly 4 bytes,
                        // which is echoed synchronously before the data phase starts. A negative
                        // length ends the session through the catch below.
                        while (!fQuit) {
                            SGLog.msg(TAG + " start InputStream.read....... ");
                            len = mInputStream.read(buffer, 0, 102400);
                            if (len < 0) {
                                throw new IOException("accessory stream ended");
                            }
                            if (len==4){
                                SGLog.msg(TAG + " got first heartbreak");
                                send(buffer, 0, len);
                                break;
                            }
                            SGLog.msg(TAG + " mInputStream.read ret :" + len);
                        }
                        SGLog.msg(TAG + " got read data.....");
                        //设置检测超时
                        startReadTimer();
                        while (!fQuit) {
                            len = mInputStream.read(buffer, 0, 102400);
                            cancelReadTimer();
                            if (len < 0) {
                                throw new IOException("accessory stream ended");
                            }
                            // The first read of the data phase publishes state 3 and registers
                            // this as the AOA channel; the checker's later exit clears
                            // timeoutChecker so the next session does this again.
                            // The checker clears its field when it ends, so this thread keeps its own
                            // reference.
                            TimeoutChecker checker = timeoutChecker;
                            if(checker == null){
                                SGLog.msg(TAG + " start timeoutChecker..... ");
                                connectTimeout = 0;
                                setMirrorState(MirrorStateLiveData.REQUEST_PROJECTION);
                                ctrlCenter.registerIOTranslationIfc(CtrlCenter.IOType.TYPE_AOA, this);
                                checker = timeoutChecker = new TimeoutChecker();
                                checker.start();
                            }
                            // One Timer per data phase runs heartbeat echoes one after another on
                            // its own thread; the TimeoutChecker cancels and clears it when the
                            // phase ends.
                            if(heartTimer == null){
                                heartTimer = new Timer();
                            }
                            // Every read, whether heartbeat or data, restarts the silence
                            // countdown.
                            checker.flush();
                            // Exactly 4 bytes is a heartbeat, echoed asynchronously from a copy;
                            // any other length goes to CtrlCenter straight from the shared buffer.
                            if (len != 4) {
                                ctrlCenter.dataDeliver(buffer, 0, len);
                            } else {
                                MyTimerTask myTimerTask = new MyTimerTask(buffer, 0, len);
                                heartTimer.schedule(myTimerTask, 0);
                            }
                        }
                    } catch (Exception rex1) {
                        SGLog.exception(rex1);
                    }
                // Reached after a read error, the end of the stream or a stream closed by the
                // watchdog; tears down the session, then waits 4 seconds before searching again.
                MirrorPreferenceHelper.isUSBAOAConnect = false;
                closeAccessory();
                SGLog.msg(TAG + " closeAccessory...............");
                // Stopping the checker makes it publish the disconnect and drop heartTimer; if the
                // data phase never started there is no checker, and closeAccessory decides about
                // the disconnect.
                if(timeoutChecker!=null) {
                    SGLog.msg(TAG + " timeoutChecker.interrupt..............");
                    timeoutChecker.interrupt();

                }
                SGLog.msg(TAG + " Thread.sleep 4s..............");
                // An interrupt during this pause is swallowed; the loop then exits only if fQuit
                // was set.
                try{
                    Thread.sleep(4000);
                    SGLog.msg(TAG + " 4000.interrupt..............");
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }catch (Exception gex){
            gex.printStackTrace();
        }
        SGLog.msg(TAG + " aoa device read task exit.");
    }

    /**
     * Any earlier read timer is cancelled first, so only one runs. Ticks start at once; the fourth
     * tick, about three seconds in, closes the input stream so the blocked read fails and the
     * session tears down.
     */
    private void startReadTimer(){
        SGLog.msg(TAG + " startReadTimer.........");
        cancelReadTimer();
        readTimer = new Timer();
        readTimer.schedule(new TimerTask() {
            int count = 0;
            @Override
            public void run() {
                count++;
                if(count >3){
                    SGLog.msg(TAG + "  mInputStream.read timeout 4s ....");
                    cancelReadTimer();
                    try{
                        mInputStream.close();
                    }catch (Exception e){
                        e.printStackTrace();
                        SGLog.exception(e);
                    }
                }
            }
        },0,1000);
    }

    /**
     * Called after each data-phase read and from the timer's own task; nulling the field lets the
     * next start create a new Timer.
     */
    private void cancelReadTimer(){
        if(readTimer != null){
            SGLog.msg(TAG + " cancelReadTimer.........");
            readTimer.cancel();
            readTimer.purge();
            readTimer = null;
        }
    }

    /**
     * Posts only when no value is set yet or the value differs, so repeating the current state
     * posts nothing.
     */
    private void setMirrorState(int state){
        if(MirrorStateLiveData.getInstance().getValue() != null) {
            if(MirrorStateLiveData.getInstance().getValue() != state){
                SGLog.msg(TAG + " MirrorStateLiveData value: " + state);
                MirrorStateLiveData.getInstance().sendState(state);
            }
        }else{
            SGLog.msg(TAG + " MirrorStateLiveData value: " + state);
            MirrorStateLiveData.getInstance().sendState(state);
        }
    }

    /**
     * Closes the descriptor and both streams, ignoring failures, then nulls the streams so send
     * returns -1. The disconnect is published here only when no checker exists and CtrlCenter
     * reports a sync channel. Being synchronized with send keeps a write from using a stream while
     * it closes.
     */
    private synchronized void closeAccessory() {
        try{pfd.close();}catch (Exception e){SGLog.exception(e);}
        try{mOutputStream.close();}catch (Exception e){}
        try{mInputStream.close();}catch (Exception e){SGLog.exception(e);}
        if(timeoutChecker==null && ctrlCenter.isSyncChannel()) {
            deviceDisconnect();
        }
        ctrlCenter.deleteClient();
        SGLog.msg(TAG + " closeAccessory   deleteClient......");
        pfd = null;
        mInputStream = null;
        mOutputStream = null;

    }

    /**
     * Reached from closeAccessory and from every TimeoutChecker exit; also removes the channel
     * registration from CtrlCenter.
     */
    private void deviceDisconnect(){
        setMirrorState(MirrorStateLiveData.DEVICE_DISCONNCET);
        ctrlCenter.unregisterIOTranslationIfc();
    }

    /**
     * Writes and flushes the whole range. On a write error the output stream is closed and
     * dropped, so later calls return -1 until the next session opens new streams.
     */
    private synchronized int send(byte[] buffer, int offset, int len){
        try {
            if (mOutputStream != null){
                mOutputStream.write(buffer, offset, len);
                mOutputStream.flush();
                return len;
            }else {
                return -1;
            }
        } catch (IOException e) {
            SGLog.exception(e);
            try {
                mOutputStream.close();
                mOutputStream=null;
            } catch (IOException ioe) {
            }
            return -1;
        }
    }

    /**
     * Copies the bytes when built, because the read buffer is reused, then sends the copy from
     * heartTimer's thread.
     */
    class MyTimerTask extends TimerTask {
        private byte[] swap;

        public MyTimerTask(byte[] buffer, int offset, int len) {
            swap=new byte[len];
            System.arraycopy(buffer, offset, swap, 0, len);
        }

        public void run() {
            send(swap, 0, swap.length);
        }
    }

    /**
     * Counts 100 ms steps and ends on the 60th without a flush, about six seconds of silence, or
     * when interrupted. On either exit it disconnects, clears timeoutChecker so the next data read
     * starts a fresh checker, and cancels heartTimer. Its own fQuit shadows the outer one, so
     * stopping it does not stop the read thread.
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
                    if (++timeCount == 60) {
                        SGLog.msg(TAG + " long time no receive data.");
                        break;
                    }
                    Thread.sleep(100);
                }
            }catch (InterruptedException interEx1){

            }
            deviceDisconnect();
            timeoutChecker = null;
            try{
                heartTimer.cancel();
                heartTimer = null;
            }catch (Exception ex){
                SGLog.exception(ex);
            }
            SGLog.msg(TAG + " timer close fd reader end");
        }
    }
}
