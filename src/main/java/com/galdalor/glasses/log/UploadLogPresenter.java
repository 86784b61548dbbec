/*
 * Bridges the model and the attached view: it enqueues the upload call asynchronously and passes
 * either the response body or the failure to the view.
 */
package com.galdalor.glasses.log;

import com.galdalor.glasses.base.BasePresenter;
import com.galdalor.glasses.bean.UploadLogBean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadLogPresenter extends BasePresenter<UploadLogContract.View> implements UploadLogContract.Presenter {

    private UploadLogContract.Model model;
    public UploadLogPresenter() {
        model = new UploadLogModel();
    }

    @Override
    public void uploadLogFiles(String path) {
        model.uploadLogFiles(path).enqueue(new Callback<UploadLogBean>() {
            @Override
            public void onResponse(Call<UploadLogBean> call, Response<UploadLogBean> response) {
                // Any HTTP response lands here, including error statuses; for those, body() is
                // null, which the view only logs.
                UploadLogBean logBean = response.body();
                mView.onUploadLogFiles(logBean);
            }

            @Override
            public void onFailure(Call<UploadLogBean> call, Throwable t) {
                // Network or conversion failures are passed unchanged to the view for logging.
                mView.onFailure(t);
            }
        });
    }
}
