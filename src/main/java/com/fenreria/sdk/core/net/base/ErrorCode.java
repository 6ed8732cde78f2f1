package com.fenreria.sdk.core.net.base;

/**
 * 错误码
 */
public interface ErrorCode {
    /**
     * json 解析失败
     */
    int JSON_PARSE_ERROR = -1000;

    /**
     * 请求错误
     */
    int REQUEST_ERROR = -1001;

    /**
     * 服务器错误
     */
    int SERVER_ERROR = -1002;

    /**
     * 连接超时
     */
    int CONNECT_TIMEOUT = -1003;

    /**
     * 请求取消
     */
    int REQUEST_CANCELED = -1004;

    /**
     * 客户端请求失败
     */
    int CLIENT_ERROR = -1005;
}
