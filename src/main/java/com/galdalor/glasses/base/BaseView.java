package com.galdalor.glasses.base;

/**
 * What every view that a presenter reports to can take: a failed request.
 */
public interface BaseView {
    /**
     * Implementations choose what the user sees. BaseMvpActivity only logs.
     */
    void onFailure(Throwable error);
}
