/*
 * Queries an HTTP DNS endpoint for a domain's A records and returns the parsed data, or null on an
 * unsuccessful status, empty data or I/O failure. resolve builds the URL, sends it synchronously
 * through an OkHttpClient created on first use and kept in the field, parses the JSON with Gson,
 * then rewrites each "ip:port" entry of every group element through offsetPort, using the request
 * URL's scheme.
 */
package com.qiniu.dnsr;

import com.google.gson.Gson;
import com.qiniu.cdnr.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDNSResolver {
    private final static String API_PREFIX = "https://resolver.example";
    private final static String API_PATH = "/v1/resolve";

    private final static String TEST_API_PREFIX = "http://resolver-test.example";
    private final static String TEST_API_PATH = "/v1/next/resolve";

    boolean debug = false;

    OkHttpClient okHttpClient;

    public ResultData resolve(final String domain) {
        // The "dnsr.api" system property replaces only the default prefix; debug mode overrides
        // both prefix and path with the test endpoint.
        String apiPrefix = System.getProperty("dnsr.api", API_PREFIX);
        String apiPath = API_PATH;
        if (debug) {
            apiPrefix = TEST_API_PREFIX;
            apiPath = TEST_API_PATH;
        }
        String url = apiPrefix + apiPath + "?name=" + domain + "&type=A";
        if (debug) {
            Logger.i("url = " + url);
        }
        if (null == okHttpClient) {
            okHttpClient = new OkHttpClient();
        }
        HttpUrl newUrl = HttpUrl.parse(url);
        Request request = new Request.Builder().url(newUrl).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                Logger.e("HttpDNS failed: " + response);
                response.close();
                return null;
            }
            Gson gson = new Gson();
            HttpResolveResult httpResolveResult = gson.fromJson(response.body().string(), HttpResolveResult.class);
            // An empty body or an answer without data, such as an error code, yields null.
            ResultData data = httpResolveResult == null ? null : httpResolveResult.data;
            if (null == data) {
                return null;
            }
            // A reply with data but no groups gets an empty list, so callers can iterate groups
            // without a null check.
            if (null == data.groups) {
                data.groups = new ArrayList<>();
            }
            // Ports are rewritten in the lists held by the returned data itself.
            if (!data.groups.isEmpty()) {
                for (Group group : data.groups) {
                    List<Elt> elts = group.elts;
                    if (!elts.isEmpty()) {
                        for (Elt elt : elts) {
                            offsetPort(elt.ips, newUrl.scheme());
                        }
                    }
                }
            }
            return data;
        } catch (IOException e) {
            // An IOException from the call or the body read is printed, and resolve falls through
            // to return null.
            e.printStackTrace();
        }
        return null;
    }

    private void offsetPort(List<String> ips, String scheme) {
        // Only http adds 80 and https adds 443; any other scheme leaves the list untouched.
        int offset = 443;
        if ("http".equals(scheme)) {
            offset = 80;
        } else if ("https".equals(scheme)) {
            offset = 443;
        } else {
            return;
        }
        for (int i = 0; i < ips.size(); i++) {
            String ip = ips.get(i);
            int pos = ip.indexOf(":");
            if (pos != -1) {
                int port = Integer.parseInt(ip.substring(pos + 1));
                String shifted = ip.substring(0, pos + 1) + (port + offset);
                Logger.i("shifted = " + shifted);
                ips.set(i, shifted);
            }
        }

    }
}
