/*
 * Builds android.os.Message objects for handler-based callbacks, taking each from the platform's
 * message pool through obtainMessage and filling what, arg1, arg2 and obj. The convenience
 * builders chain: obtainMessageWithArgs sets arg2 on top of obtainMessageWithArgAndObj, which sets
 * arg1 on top of obtainMessageWithObj. The error and result builders wrap their payload in a
 * Result placed in obj, so the receiver reads error, errorCode or the object from that Result.
 */
package com.tuya.smart.common;

import android.os.Message;

import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.http.BusinessResponse;

public class MessageFactory {

    /**
     * Copies the error code and message out of the response; a null response throws
     * NullPointerException.
     */
    public static Message buildErrorMessage(int what, BusinessResponse response) {
        return buildErrorMessage(what, response.getErrorCode(), response.getErrorMsg());
    }

    public static Message buildErrorMessage(int what, String errorCode, String error) {
        Message message = obtainMessage(what);
        Result result = new Result();
        result.error = error;
        result.errorCode = errorCode;
        message.obj = result;
        return message;
    }

    public static Message buildErrorMessage(int what, String errorCode, String error, Object obj) {
        Message message = obtainMessage(what);
        Result result = new Result();
        result.error = error;
        result.errorCode = errorCode;
        result.setObj(obj);
        message.obj = result;
        return message;
    }

    public static Message buildErrorMessage(int what, BusinessResponse response, Object obj) {
        return buildErrorMessage(what, response.getErrorCode(), response.getErrorMsg(), obj);
    }

    public static Message obtainMessage(int what) {
        // Message.obtain reuses a recycled instance when the pool has one, so every field these
        // builders do not set starts at its default.
        Message message = Message.obtain();
        message.what = what;
        return message;
    }

    public static Message obtainMessageWithArg(int what, int arg1) {
        Message message = obtainMessage(what);
        message.arg1 = arg1;
        return message;
    }

    public static Message obtainMessageWithObj(int what, Object obj) {
        Message message = obtainMessage(what);
        message.obj = obj;
        return message;
    }

    public static Message obtainMessageWithArgAndObj(int what, int arg1, Object obj) {
        Message message = obtainMessageWithObj(what, obj);
        message.arg1 = arg1;
        return message;
    }

    public static Message obtainMessageWithArgs(int what, int arg1, int arg2, Object obj) {
        Message message = obtainMessageWithArgAndObj(what, arg1, obj);
        message.arg2 = arg2;
        return message;
    }

    public static Message obtainResultMessage(int what, Object obj) {
        Message message = obtainMessage(what);
        Result result = new Result();
        result.setObj(obj);
        message.obj = result;
        return message;
    }
}
