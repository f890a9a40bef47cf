/*
 * Downloads a file over HTTP into a local directory, skipping the network when the target file
 * already exists, and reports through a DownloadListener. The constructor builds a Retrofit
 * instance on a shared OkHttpClient and creates the PatchInterface service. downloadFile then
 * queues an asynchronous call. On a response with a body, it streams the bytes to disk on a new
 * thread and reports progress. The listener sees onStart, repeated onProgress, and then either
 * onFinish or onFailure.
 */
package com.net.retrofit;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 文件下载
 */
public class DownLoadPatch {
    private static final String TAG = "SdkInvoker";
    /**
     * Each timeout is in seconds, applied by the client builder below; all three are 30.
     */
    public static final int ConnectTimeout = 30;
    public static final int ReadTimeout = 30;
    public static final int WriteTimeout = 30;
    private Retrofit mRetrofit;
    /**
     * Created once per instance and shared by every Retrofit built through buildRetrofit.
     */
    private OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(ConnectTimeout, TimeUnit.SECONDS)
            .readTimeout(ReadTimeout, TimeUnit.SECONDS)
            .writeTimeout(WriteTimeout, TimeUnit.SECONDS)
            .build();
    private PatchInterface patchApi;

    /**
     * Order matters: createService reads mRetrofit, so buildRetrofit must run first.
     */
    public DownLoadPatch(String url) {
        buildRetrofit(url);
        patchApi = createService(PatchInterface.class);
    }

    // call 用来控制请求(执行，取消等)
    private Call<ResponseBody> mCall;

    /**
     * Replaces mRetrofit on each call, so services created afterwards use the new base URL.
     */
    public Retrofit buildRetrofit(String baseUrl) {
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl) // 服务器地址
                .client(mHttpClient)// 对象配置：超时
                .build();
        return mRetrofit;
    }
    // 通过动态代理 pathRequest 获取请求模板对象
    public <T> T createService(Class<T> pathRequest) {
        return mRetrofit.create(pathRequest);
    }

    public void downloadFile(String fileUrl, String dir, final DownloadListener downloadListener) {
        // If the directory can't be created, the method returns after logging and the listener is
        // never called.
        boolean flag = FileUtil.createOrExistsDir(dir);
        if (!flag) {
            Log.i(TAG, fileUrl + dir + "  文件路径创建失败");
            return;
        }

        int lastSep = fileUrl.lastIndexOf("/");
        String fileName = null;
        if (lastSep != -1) {
            fileName = fileUrl.substring(lastSep);
        } else {
            fileName = fileUrl;
        }
        String filePath = dir + File.separator + fileName;

        final File file = new File(filePath);
        // An existing file is reported at once on the caller's thread through onFinish, without
        // onStart, and no request is sent.
        if (file.exists()) {
            Log.i(TAG, fileName + " 已经存在");
            downloadListener.onFinish(filePath);
            return;
        }

        patchApi = createService(PatchInterface.class);
        // The call is kept in mCall; each download overwrites the previous reference.
        mCall = patchApi.downloadFile(fileUrl);
        mCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.body() == null) {
                    Log.e(TAG, "response.body() == null");
                    downloadListener.onFailure();
                } else {
                    // Disk writing is moved off the Retrofit callback thread, so the listener's
                    // onStart, onProgress and onFinish run on this new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            writeFileToDisk(response, file, downloadListener);
                        }
                    }).start();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                downloadListener.onFailure();
            }
        });
    }

    private void writeFileToDisk(Response<ResponseBody> response, File file, DownloadListener downloadListener) {
        downloadListener.onStart();

        InputStream inputStream = response.body().byteStream();
        // contentLength can be -1 when the server sends no length, and onProgress then gets -1 as
        // its total.
        long totalBytes = response.body().contentLength();

        OutputStream os = null;

        try {
            byte[] data = new byte[4096];
            long currentBytes = 0;
            int readBytes;

            os = new FileOutputStream(file);

            // Progress is cumulative: chunks of 4096, 4096 and 1000 bytes report 4096, 8192 and
            // then 9192.
            while ((readBytes = inputStream.read(data)) != -1) {
                os.write(data, 0, readBytes);
                currentBytes += readBytes;
                downloadListener.onProgress(currentBytes , totalBytes);
            }
            // onFinish is called before the streams are closed in the finally block.
            downloadListener.onFinish(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            // the partial file would count as done next time
            file.delete();
            downloadListener.onFailure();
        } finally {
            // Each stream is closed in its own try, so a failure closing the output still lets the
            // input close.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
