/*
 * Callback contract for reporting bytes read so far against the total content length.
 */
package com.galdalor.glasses.download.listener;

/**
 * download listener
 *
 */
public interface DownloadProgressListener {


    void update(long bytesRead, long contentLength, boolean done);
}
