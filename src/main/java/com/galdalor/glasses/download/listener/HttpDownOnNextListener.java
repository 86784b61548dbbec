package com.galdalor.glasses.download.listener;

/**
 * listener
 *
 * @param <T>
 */
public abstract class HttpDownOnNextListener<T> {
    //start down
    public abstract void onStart();

    //download complete
    public abstract void onComplete();

    //download update
    public abstract void updateProgress(long readLength, long countLength);

    //fail
    public void onError(Throwable e) {

    }

    //stop
    public void onStop() {
    }

    /**
     * Default no-op hooks, so subclasses override only the states they care about.
     */
    public void onPuase() {
    }

    //success
    public abstract void onNext(T t);
}
