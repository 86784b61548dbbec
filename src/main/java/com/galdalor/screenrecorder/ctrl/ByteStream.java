package com.galdalor.screenrecorder.ctrl;

/**
 * The byte stream a client message is read from; the messages hold it as a field only.
 */
public class ByteStream {
}
