/*
 * Holds the two per-request timeouts in milliseconds, fixed once built. A Builder starts from
 * 10000 ms connect and 60000 ms response, each setter overwrites one value and returns the same
 * Builder for chaining, and build() hands the Builder to the private constructor. The pool-size
 * and idle-time constants are static and do not depend on any instance.
 */
package com.af.v4.system.common.plugins.http.config;

/**
 * HttpClient配置
 */
public class HttpClientConfig {

    /** 连接池最大连接数 */
    public static final int HTTP_MAX_POOL_SIZE = 200;
    /** 每个路由的最大连接数 */
    public static final int HTTP_MAX_ROUTE_SIZE = 50;
    /** 空闲连接关闭时间（毫秒） */
    public static final int HTTP_IDEL_TIME_OUT = 30000;

    private final int connectTimeout;
    private final int socketTimeout;

    /**
     * Copies both values at build time, so changing the Builder afterwards leaves configs already
     * built unchanged.
     */
    private HttpClientConfig(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.socketTimeout = builder.socketTimeout;
    }

    /** @return 连接超时（毫秒） */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /** @return 响应超时（毫秒） */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * 配置构建器
     */
    public static class Builder {
        private int connectTimeout = 10000;
        private int socketTimeout = 60000;

        /** 设置连接超时 @param connectTimeout 毫秒 @return Builder */
        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /** 设置响应超时 @param socketTimeout 毫秒 @return Builder */
        public Builder socketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        /** 构建配置 @return HttpClientConfig */
        public HttpClientConfig build() {
            return new HttpClientConfig(this);
        }
    }
}
