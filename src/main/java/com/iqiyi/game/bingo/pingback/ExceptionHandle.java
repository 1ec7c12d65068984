/*
 * Turns any Throwable from a request into a ResponeThrowable that carries an int code and a
 * Chinese user-facing message, both chosen by the exception's type. BingoPingBack's error callback
 * receives this type. The ERROR constants supply the codes for local failures, while a
 * ServerException passes on its own code.
 */
package com.iqiyi.game.bingo.pingback;

import android.net.ParseException;

import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

public class ExceptionHandle {

    /**
     * 拦截异常
     */
    public static ResponeThrowable handleException(Throwable e) {
        // The branches test the type in order and the first match wins. Each branch sets the code
        // and then replaces the message that the constructor copied from the cause.
        ResponeThrowable ex;
        if (e instanceof HttpException) {//HTTP错误
            HttpException httpException = (HttpException) e;
            ex = new ResponeThrowable(e, ERROR.HTTP_ERROR);
            // Every listed status falls through to default, so any status, for example 404 or 503,
            // gets HTTP_ERROR (1003) and the network message; the actual status can only be read
            // from the wrapped cause.
            switch (httpException.code()) {
                case UNAUTHORIZED:
                case FORBIDDEN:
                case NOT_FOUND:
                case REQUEST_TIMEOUT:
                case GATEWAY_TIMEOUT:
                case INTERNAL_SERVER_ERROR:
                case BAD_GATEWAY:
                case SERVICE_UNAVAILABLE:
                default:
                    ex.message = "网络连接出现问题，请检查网络设置";
                    break;
            }
            return ex;
        } else if (e instanceof ServerException) {//服务器返回的错误
            ServerException resultException = (ServerException) e;
            // Keeps the server's own code instead of an ERROR constant; the server's message field
            // is not used, and fixed text replaces it.
            ex = new ResponeThrowable(resultException, resultException.code);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            ex = new ResponeThrowable(e, ERROR.PARSE_ERROR);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        } else if (e instanceof ConnectException) {
            ex = new ResponeThrowable(e, ERROR.NETWORD_ERROR);
            ex.message = "网络连接出现问题，请检查网络设置";
            return ex;
        } else if (e instanceof SSLHandshakeException) {
            ex = new ResponeThrowable(e, ERROR.SSL_ERROR);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        } else if (e instanceof ConnectTimeoutException) {
            ex = new ResponeThrowable(e, ERROR.TIMEOUT_ERROR);
            ex.message = "网络连接出现问题，请检查网络设置";
            return ex;
        } else if (e instanceof SocketTimeoutException) {
            // Shares TIMEOUT_ERROR (1006) with ConnectTimeoutException but gets the "system busy"
            // text instead of the network text.
            ex = new ResponeThrowable(e, ERROR.TIMEOUT_ERROR);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        } else if (e instanceof UnknownHostException) {
            ex = new ResponeThrowable(e, ERROR.UNKNOWHOST_ERROR);
            ex.message = "网络连接出现问题，请检查网络设置";
            return ex;
        } else if (e instanceof SSLPeerUnverifiedException) {
            ex = new ResponeThrowable(e, ERROR.SSL_PEER_UNVERIFIED_EXCEPTION);
            ex.message = "证书验证出现问题，请检查网络设置";
            return ex;
        } else {
            // Catches every remaining type, including a null argument, because no instanceof test
            // matches null.
            ex = new ResponeThrowable(e, ERROR.UNKNOWN);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        }
    }


    /**
     * 约定异常
     */
    public class ERROR {
        /**
         * 未知错误
         */
        public static final int UNKNOWN = 1000;
        /**
         * 解析错误
         */
        public static final int PARSE_ERROR = 1001;
        /**
         * 网络错误
         */
        public static final int NETWORD_ERROR = 1002;
        /**
         * 协议出错
         */
        public static final int HTTP_ERROR = 1003;

        /**
         * 证书出错
         */
        public static final int SSL_ERROR = 1005;

        /**
         * 连接超时
         */
        public static final int TIMEOUT_ERROR = 1006;

        /**
         * 未知的主机名称
         */
        public static final int UNKNOWHOST_ERROR = 1007;

        /**
         * SSL对等方验证异常
         */
        public static final int SSL_PEER_UNVERIFIED_EXCEPTION = 1008;
    }

    /**
     * 服务器返回的异常
     */
    public class ServerException extends RuntimeException {
        /**
         * Read by handleException as the code of the ResponeThrowable it builds.
         */
        public int code;
        public String message;
    }

    /**
     * The public message field hides the inherited one. getMessage() still returns the cause's
     * toString(), as Exception(Throwable) sets it, so user text must be read from the field.
     */
    public static class ResponeThrowable extends Exception {
        public int code;
        public String message;

        public ResponeThrowable(Throwable throwable, int code) {
            super(throwable);
            this.code = code;
            // A null throwable throws NullPointerException here. Otherwise this starting value is
            // overwritten by every branch of handleException.
            this.message = throwable.getMessage();
        }

    }


    /**
     * 约定错误码
     */
    private static final int UNAUTHORIZED = 401;
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int GATEWAY_TIMEOUT = 504;
}
