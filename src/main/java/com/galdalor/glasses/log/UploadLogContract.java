/*
 * Groups the view, presenter and model roles of log uploading: the presenter takes a directory
 * path, the model builds the call, and the view gets the result.
 */
package com.galdalor.glasses.log;

import com.galdalor.glasses.base.BaseView;
import com.galdalor.glasses.bean.UploadLogBean;

import retrofit2.Call;

public interface UploadLogContract {
    interface View extends BaseView {
        void onUploadLogFiles(UploadLogBean bean);
    }

    interface Presenter {
        void uploadLogFiles(String path);
    }

    interface Model {
        Call<UploadLogBean> uploadLogFiles(String ids);
    }
}
