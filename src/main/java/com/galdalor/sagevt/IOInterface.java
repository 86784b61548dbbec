package com.galdalor.sagevt;

/**
 * The calls the touch-input helper takes; ApkIO carries them to it.
 */
public interface IOInterface {
    /**
     * Coordinates are shorts: -32768 to 32767.
     */
    int sendTouch(String id, short x, short y, boolean status);
}
