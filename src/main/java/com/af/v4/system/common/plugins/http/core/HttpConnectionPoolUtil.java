/*
 * Builds and caches pooled Apache HttpClient 5 classic clients and runs blocking requests through
 * them, returning the response as a string. Clients live in a static concurrent map. The key is
 * "http" for the default TLS setup, or the caller's name when a custom TLS strategy is given, so
 * each key builds its connection pool once and then reuses it. Every request overload fills in
 * defaults and ends up in one request method. That method applies config, headers and body through
 * BaseHttpPoolUtil, executes the request, turns IO failures into an error result string and logs
 * the timing. The form-urlencoded variants set the encoded body first, so request leaves that body
 * as it is.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.message.BasicHeaderElementIterator;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/**
 * HttpConnectionPool.
 */
public class HttpConnectionPoolUtil extends BaseHttpPoolUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpConnectionPoolUtil.class);

    private static final String HTTP_CLIENT_KEY = "http";
    /**
     * Nothing in this class removes entries, so each client and its connection pool are built once
     * per key and kept for as long as the class is loaded.
     */
    private static final Map<String, CloseableHttpClient> CLIENT_MAP = new ConcurrentHashMap<>(3);

    /**
     * 创建httpClient
     *
     * @param clientKey         clientKey
     * @param tlsSocketStrategy SSL连接策略配置
     * @return  CloseableHttpClient
     */
    private static CloseableHttpClient createHttpClient(String clientKey, final TlsSocketStrategy tlsSocketStrategy) {
        // computeIfAbsent builds at most one client per key, even when first calls race. If the
        // key is already present, the cached client is returned and the tlsSocketStrategy passed
        // now is ignored, so the strategy from the first call for a key wins.
        return CLIENT_MAP.computeIfAbsent(clientKey, key -> {
            // Timeouts come from the builder's defaults, not from any caller's HttpClientConfig,
            // and are fixed when the client is created. Per-request settings are applied later by
            // setRequestConfig.
            HttpClientConfig config = new HttpClientConfig.Builder().build();
            // SSL连接策略配置，未指定时使用系统默认的证书校验
            TlsSocketStrategy tlsStrategy = tlsSocketStrategy;
            // A null strategy falls back to the JVM's default SSL context, which means the
            // standard certificate validation.
            if (tlsSocketStrategy == null) {
                tlsStrategy = new DefaultClientTlsStrategy(SSLContexts.createDefault());
            }

            // 连接池管理
            PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(tlsStrategy)
                    // 最大连接数
                    .setMaxConnTotal(HttpClientConfig.HTTP_MAX_POOL_SIZE)
                    // 设置每个路由的最大连接数
                    .setMaxConnPerRoute(HttpClientConfig.HTTP_MAX_ROUTE_SIZE)
                    // 设置连接超时
                    .setDefaultConnectionConfig(ConnectionConfig.custom()
                            .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                            .build())
                    .build();
            // 设置HttpClient连接参数
            return HttpClients.custom()
                    // 按服务端返回的Keep-Alive头确定连接保持时间，默认5秒
                    .setKeepAliveStrategy((response, context) -> {
                        // Reads elements of the Keep-Alive response header. For example,
                        // "timeout=30, max=100" yields 30 seconds, while "max" is skipped because
                        // only the "timeout" parameter is checked.
                        BasicHeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
                        while (it.hasNext()) {
                            HeaderElement he = it.next();
                            String param = he.getName();
                            String value = he.getValue();
                            if (value != null && "timeout".equalsIgnoreCase(param)) {
                                try {
                                    // A non-numeric timeout such as "timeout=abc" throws
                                    // NumberFormatException, which is swallowed, and the loop
                                    // moves on to the next element.
                                    return TimeValue.ofSeconds(Long.parseLong(value));
                                } catch (NumberFormatException ignore) {
                                }
                            }
                        }
                        // Used when the header is absent or holds no usable timeout.
                        return TimeValue.ofSeconds(5L);
                    })
                    .setConnectionManager(connectionManager)
                    .setConnectionManagerShared(false)
                    .setRetryStrategy(new DefaultHttpRequestRetryStrategy(0, TimeValue.ZERO_MILLISECONDS))
                    // 定时清理过期的连接
                    .evictExpiredConnections()
                    // 定时关闭空闲的连接
                    .evictIdleConnections(TimeValue.ofMilliseconds(HttpClientConfig.HTTP_IDEL_TIME_OUT))
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout()))
                            .build())
                    .build();
        });
    }

    /**
     * 获取HttpClient
     *
     * @param tlsName           客户端缓存key名称
     * @param tlsSocketStrategy SSL连接策略配置
     * @return  CloseableHttpClient
     */
    public static CloseableHttpClient getHttpClient(String tlsName, final TlsSocketStrategy tlsSocketStrategy) {
        // 构建key
        String clientKeyName;
        // With no custom strategy, every caller shares the "http" client whatever tlsName is. With
        // a strategy, tlsName is the cache key, so it must be non-null because ConcurrentHashMap
        // rejects null keys. Two different strategies under the same name share whichever client
        // was built first.
        if (tlsSocketStrategy == null) {
            clientKeyName = HTTP_CLIENT_KEY;
        } else {
            clientKeyName = tlsName;
        }
        return createHttpClient(clientKeyName, tlsSocketStrategy);
    }

    /**
     * 获取HttpClient
     *
     * @return  CloseableHttpClient
     */
    public static CloseableHttpClient getHttpClient() {
        // Shared default client with system TLS validation.
        return getHttpClient(null, null);
    }

    /**
     * 执行请求
     *
     * @param value  请求内容
     * @param isStandardResponse 是否标准响应结果
     * @return  String
     */
    public static String request(String value, String headersStr, HttpClientConfig config,
                                 final Boolean isStandardResponse,
                                 final HttpUriRequestBase base) {
        // Passes a null client, so the full overload falls back to the shared default client.
        return request(value, headersStr, config, base, isStandardResponse, null);
    }

    /**
     * 执行请求
     *
     * @param value  请求内容
     * @return  String
     */
    public static String request(String value, String headersStr, HttpClientConfig config, final HttpUriRequestBase base) {
        // Defaults isStandardResponse to false.
        return request(value, headersStr, config, false, base);
    }

    /**
     * 请求参数urlencoded
     *
     * @param value                 请求内容
     * @param isStandardResponse    是否标准响应结果
     * @return  String
     */
    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config,
                                               final Boolean isStandardResponse, final HttpUriRequestBase base) {
        // Passes a null client, so the default client is used after the urlencoded body is set.
        return requestFormUrlEncoded(value, headersStr, config, base, isStandardResponse, null);
    }

    /**
     * 请求参数urlencoded
     *
     * @param value  请求内容
     * @return  String
     */
    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config,
                                               final HttpUriRequestBase base) {
        // Defaults isStandardResponse to false.
        return requestFormUrlEncoded(value, headersStr, config, false, base);
    }

    /**
     * 执行请求
     *
     * @param value                 请求内容
     * @param isStandardResponse    是否标准响应结果
     * @return  String
     */
    public static String request(String value, String headersStr, HttpClientConfig config,
                                 final HttpUriRequestBase base, final Boolean isStandardResponse,
                                 CloseableHttpClient httpClient) {
        // The URL is used only for logging. It joins scheme, authority and path, so any query
        // string is left out of the log.
        String url = base.getScheme() + "://" + base.getAuthority() + base.getPath();
        // A null client means the shared "http" client is used.
        if (httpClient == null) {
            httpClient = HttpConnectionPoolUtil.getHttpClient();
        }

        // 设置请求参数
        BaseHttpPoolUtil.setRequestConfig(config, base);
        // 设置请求头
        BaseHttpPoolUtil.setHeaders(base, headersStr);
        // The body is set only when no entity exists yet, so an entity the caller built, or one
        // set by requestFormUrlEncoded, is not overwritten.
        if (base.getEntity() == null) {
            // 设置请求参数
            BaseHttpPoolUtil.setBody(base, value);
        }

        // Times the call, including the execution and response reading, for the log line.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The response handler lambda can't assign a local variable, so the result is passed out
        // through this holder.
        final AtomicReference<String> result = new AtomicReference<>();
        try {
            // The body is read inside the handler, while the response is still open. The client
            // closes the response once the handler returns.
            httpClient.execute(base, HttpClientContext.create(), response -> {
                // The response is turned into a string by getResponseData, a method this class
                // inherits from BaseHttpPoolUtil.
                result.set(getResponseData(response, isStandardResponse));
                return response;
            });
        } catch (IOException e) {
            // 如果发生异常，先记录结果告知用户
            result.set(BaseHttpPoolUtil.buildErrorResult(e));
        } finally {
            // Runs on success and on IOException alike. If a runtime exception escapes instead,
            // result is still null when it is logged.
            printLog(LOGGER, "sync", stopWatch, url, headersStr, value, result.get());
        }
        // Returns either the response text or the error result built from the IOException.
        return result.get();
    }

    /**
     * 请求参数urlencoded
     *
     * @param value                 请求内容
     * @param isStandardResponse    是否标准响应结果
     * @return  String
     */
    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config,
                                               final HttpUriRequestBase base, final Boolean isStandardResponse,
                                               CloseableHttpClient httpClient) {
        // 设置请求参数
        BaseHttpPoolUtil.setUrlEncodedBody(base, value);
        // The entity is already set, so request skips setBody. value is passed on only so the log
        // shows the content.
        return request(value, headersStr, config, base, isStandardResponse, httpClient);
    }

    /**
     * 请求参数urlencoded
     *
     * @param value  请求内容
     * @return  String
     */
    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config,
                                               final HttpUriRequestBase base, CloseableHttpClient httpClient) {
        // Defaults isStandardResponse to false while keeping the caller's client, which may be
        // null to use the default client.
        return requestFormUrlEncoded(value, headersStr, config, base, false, httpClient);
    }

}
