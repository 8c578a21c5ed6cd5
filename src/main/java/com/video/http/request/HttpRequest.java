package com.video.http.request;

import com.video.http.client.interfaces.ReadProgressCallback;
import com.video.http.client.interfaces.WriteProgressCallback;
import com.video.http.httpenum.HttpCacheEnum;
import com.video.http.httpenum.HttpMethodEnum;

import java.util.HashMap;

/**
 * Read-only description of a request that the dispatcher consumes.
 */
public interface HttpRequest {

    /**
     * 获取请求Host
     *
     * @return 返回请求的host
     */
    String getHost();

    /**
     * 获取请求接口
     *
     * @return 返回api
     */
    String getApi();

    /**
     * 获取请求类型
     *
     * @return 返回{@link com.video.http.httpenum.HttpMethodEnum}
     */
    HttpMethodEnum getMethod();

    /**
     * 获取Cache模式
     *
     * @return 返回{@link HttpCacheEnum}
     */
    HttpCacheEnum getCacheMode();

    /**
     * 获取请求参数
     *
     * @return 返回请求参数
     */
    HashMap<String, String> getParams();

    /**
     * 获取请求头
     *
     * @return 返回请求头
     */
    HashMap<String, String> getHeaders();

    /**
     * 是否有效(有最基本的请求信息)
     *
     * @return true有效
     */
    boolean assertAvailable();

    /**
     * 是否隐藏公用请求头
     *
     * @return true隐藏
     */
    boolean hideCommonHeaders();

    /**
     * 监听返回进度
     *
     * @return 返回监听对象, 若为null则为不需监听
     */
    ReadProgressCallback readProgressListener();

    /**
     * 监听请求进度
     *
     * @return 返回监听对象, 若为null则为不需监听
     */
    WriteProgressCallback writeProgressListener();

    /**
     * 是否对url参数值进行URL编码
     */
    boolean hasUrlParamValueURLEncode();


}
