/*
 * Holds process-wide static JavaScript callbacks, a message string and a job hook.
 */
package com.solsavik.calltransfer.util;

import com.taobao.weex.bridge.JSCallback;

public class Msg {
    public  static JSCallback globalCallBack;
    public  static JSCallback callStateBack;
    public static String msg="";
    public static JsJobEvent jsCall;
}
