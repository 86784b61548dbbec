/*
 * Builds a multipart upload of the non-zip files directly inside a directory and returns the
 * unexecuted Retrofit call for the caller to enqueue.
 */
package com.galdalor.glasses.log;

import com.galdalor.glasses.bean.UploadLogBean;
import com.galdalor.glasses.net.RetrofitClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

public class UploadLogModel implements UploadLogContract.Model {
    @Override
    public Call<UploadLogBean> uploadLogFiles(String path) {
        //创建 RequestBody，用于封装 参数
        String[] files = new File(path).list();
        List<MultipartBody.Part> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String name = files[i];
            File file = new File(path, name);
            // matches() must fit the whole name, so "log.zip" is left out while "log.txt" is sent.
            if (!name.matches(".*.zip")) {
                // Each file becomes a text/plain part under the shared field name "files", keeping
                // its own file name.
                RequestBody body = RequestBody.create(MediaType.parse("text/plain"), file);
                list.add(MultipartBody.Part.createFormData("files", file.getName(), body));
            }
        }

        Call<UploadLogBean> logBeanCall = RetrofitClient.getInstance().createBaseApi().uploadLogFiles("GlassesMirror", list);
        return logBeanCall;
    }
}
