package com.qiniu.example;

import com.qiniu.cdnr.Client;
import com.qiniu.cdnr.File;
import com.qiniu.cdnr.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A caller's part, run under Robolectric: downloads the URL given as -Dexample.url into the cache,
 * waits for it, then reads its first KiB back through the library's local proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Client client = Client.create(RuntimeEnvironment.getApplication(), "appID", "appSalt", null);
        Task task = client.createTask(System.getProperty("example.url"), 0);
        File file = task.start();
        String path = file.waitDone();
        long size = new java.io.File(path).length();
        System.out.println("cached " + path + ", " + size + " bytes, progress " + task.progress().getProgress());

        Request request = new Request.Builder().url(client.makeProxyURL(file))
                .header("Range", "bytes=0-" + (Math.min(size, 1024) - 1)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            System.out.println("proxy " + response.code() + ", " + response.body().bytes().length + " bytes");
        }
        file.close();
        client.close();
    }
}
