/*
 * Runs three calls against a base URL taken from the first argument, or a local port 8080 address
 * if none is given, and prints each result. The calls are a POST with a JSON body and an X-Token
 * header, a GET asking for the status and data wrapper, and a POST whose JSON fields go out as a
 * URL-encoded form.
 */
package com.af.v4.system.common.plugins.http;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.af.v4.system.common.plugins.http.core.HttpConnectionPoolUtil;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;

/**
 * 示例：以调用方的方式使用HttpConnectionPoolUtil
 */
public class Example {

    /** @param args 基础地址，默认 http://127.0.0.1:8080 */
    public static void main(String[] args) {
        String baseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
        // All three calls share this config: 3000 ms to connect and 5000 ms to wait for a
        // response.
        HttpClientConfig config = new HttpClientConfig.Builder().connectTimeout(3000).socketTimeout(5000).build();

        System.out.println("== request (JSON body, headers) ==");
        System.out.println(HttpConnectionPoolUtil.request("{\"name\":\"张三\"}", "{\"X-Token\":\"abc\"}", config,
                new HttpPost(baseUrl + "/api/user")));

        System.out.println("== request (standard response) ==");
        // With a null body and null headers the GET carries no entity and no extra headers.
        System.out.println(HttpConnectionPoolUtil.request(null, null, config, true,
                new HttpGet(baseUrl + "/api/user?id=1")));

        System.out.println("== requestFormUrlEncoded ==");
        System.out.println(HttpConnectionPoolUtil.requestFormUrlEncoded("{\"user\":\"张三\",\"age\":30}", null, config,
                new HttpPost(baseUrl + "/api/form")));
    }
}
