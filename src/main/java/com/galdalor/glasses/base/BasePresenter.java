package com.galdalor.glasses.base;

/**
 * Holds the view that the presenter reports to.
 */
public class BasePresenter<V extends BaseView> {
    /**
     * Null until attachView. Nothing here clears it.
     */
    protected V mView;

    public void attachView(V view) {
        mView = view;
    }
}
