package com.galdalor.glasses.base;

import com.galdalor.screenrecorder.ctrl.SGLog;

/**
 * An activity that is the view of a presenter.
 */
public abstract class BaseMvpActivity<P extends BasePresenter> extends BaseActivity implements BaseView {

    /**
     * This only logs. A screen that must tell the user overrides it.
     */
    @Override
    public void onFailure(Throwable error) {
        SGLog.msg(getClass().getSimpleName() + " onFailure: " + error);
    }
}
