package com.net.retrofit;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The patch host: a file fetched by its URL, streamed.
 */
public interface PatchInterface {
	@Streaming
	@GET
	Call<ResponseBody> downloadFile(@Url String fileUrl);
}
