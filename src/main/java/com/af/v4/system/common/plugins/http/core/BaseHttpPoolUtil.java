package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.springframework.util.StopWatch;

/**
 * Http连接池工具基类
 */
public class BaseHttpPoolUtil {

    /**
     * 设置请求超时
     *
     * @param config 超时配置
     * @param base   请求
     */
    @SuppressWarnings("deprecation")
    public static void setRequestConfig(HttpClientConfig config, HttpUriRequestBase base) {
        base.setConfig(RequestConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                .setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout()))
                .build());
    }

    /**
     * 设置请求头
     *
     * @param base       请求
     * @param headersStr 请求头JSON字符串
     */
    public static void setHeaders(HttpUriRequestBase base, String headersStr) {
        if (headersStr == null || headersStr.isEmpty()) {
            return;
        }
        JSONObject headers = new JSONObject(headersStr);
        for (String key : headers.keySet()) {
            base.setHeader(key, String.valueOf(headers.get(key)));
        }
    }

    /**
     * 设置请求体（application/json, UTF-8）
     *
     * @param base  请求
     * @param value 请求内容
     */
    public static void setBody(HttpUriRequestBase base, String value) {
        if (value != null) {
            base.setEntity(new StringEntity(value, ContentType.APPLICATION_JSON));
        }
    }

    /**
     * 设置urlencoded请求体
     *
     * @param base  请求
     * @param value 表单字段JSON字符串
     */
    public static void setUrlEncodedBody(HttpUriRequestBase base, String value) {
        if (value == null) {
            return;
        }
        JSONObject fields = new JSONObject(value);
        List<NameValuePair> pairs = new ArrayList<>();
        for (String key : fields.keySet()) {
            pairs.add(new BasicNameValuePair(key, String.valueOf(fields.get(key))));
        }
        base.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
    }

    /**
     * 读取响应结果
     *
     * @param response           响应
     * @param isStandardResponse 是否标准响应结果
     * @return 响应体，或 {"status": 状态码, "data": 响应体}
     */
    public static String getResponseData(ClassicHttpResponse response, Boolean isStandardResponse) throws IOException {
        String data;
        try {
            // A response without entity (204, HEAD) reads as empty text
            data = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (ParseException e) {
            throw new IOException(e);
        }
        if (!Boolean.TRUE.equals(isStandardResponse)) {
            return data;
        }
        return new JSONObject().put("status", response.getCode()).put("data", data).toString();
    }

    /**
     * 构建异常结果
     *
     * @param e 异常
     * @return {"error": 异常类型及信息}
     */
    public static String buildErrorResult(Exception e) {
        return new JSONObject().put("error", e.toString()).toString();
    }

    /**
     * 打印请求日志
     *
     * @param logger     日志
     * @param type       请求类型
     * @param stopWatch  计时器
     * @param url        请求地址
     * @param headersStr 请求头
     * @param value      请求内容
     * @param result     响应结果
     */
    public static void printLog(Logger logger, String type, StopWatch stopWatch, String url,
                                String headersStr, String value, String result) {
        stopWatch.stop();
        logger.info("[{}] url: {}, time: {}ms, headers: {}, body: {}, result: {}",
                type, url, stopWatch.getTotalTimeMillis(), headersStr, value, result);
    }
}
