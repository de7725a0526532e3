/*
 * Exposes Android dialing and call-forwarding operations to Weex scripts. Each @JSMethod reads
 * options from a JSON object, builds an ACTION_CALL intent with a tel: URI, starts it on a chosen
 * call-capable phone account, and replies through a JSCallback with a code/msg JSON object. The
 * set, cancel and query methods record which operation ran in the static call_label. A
 * PhoneStateListener registered by callTransferStateListener later reports the forwarding
 * indicator, caches it in static fields and shared preferences, and pushes it to the kept-alive
 * callback stored in Msg, so callTransferStateListener must run before any indicator result can
 * reach scripts.
 */
package com.solsavik.calltransfer;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.solsavik.calltransfer.util.Msg;
import com.solsavik.calltransfer.util.SharedPrefsUtil;

import java.util.List;

public class CallTransferModel extends WXModule {
    /**
     * Last forwarding indicator seen; it is static, so every module instance shares it, and
     * queryTransCall replies with it directly.
     */
    public static Boolean transferState = false;
    /**
     * Operation the next indicator event is credited to: "set", "cancel", "query", or "" after
     * callTransferStateListener; any value outside the three cases leaves code and msg out of the
     * pushed JSON.
     */
    public static String call_label = "set";
    /**
     * Becomes 1 once the listener has fired, after which callTransferStateListener no longer
     * pushes the persisted value when it registers.
     */
    public static int stateListen = 0;
    /**
     * Assigned only in callTransferStateListener, so onActivityDestroy unregisters only if that
     * method ran.
     */
    TelephonyManager manager = null;

    @JSMethod(uiThread = true)
    public void startCall(JSONObject optiones, final JSCallback callback) {
        Log.e(TAG, "startCall--" + optiones);
        JSONObject josn = new JSONObject();
        String phoneNum = (String) optiones.get("phoneNum");
        // The cast unboxes, so simId must arrive as an integer, and a missing key throws. Reply
        // codes are 0 for a simId other than 0 or 1, 1 for a bad number, 2 for missing permission
        // and 200 once dialed.
        int simId = (int) optiones.get("simId");
        if (simId <= 1 && simId >= 0) {
            if (IsValidMobileNo(phoneNum)) {
                // call returns false when READ_PHONE_STATE is not granted or no TelecomManager is
                // available, and both cases are reported as code 2.
                if (call(mWXSDKInstance.getContext(), simId, phoneNum)) {
                    josn.put("code", 200);
                    josn.put("msg", "success");
                } else {
                    josn.put("code", 2);
                    josn.put("msg", "权限被拒绝");
                }
            } else {
                josn.put("code", 1);
                josn.put("msg", "号码输入有误，请重新输入");
            }
        } else {
            josn.put("code", 0);
            josn.put("msg", "simId 0即为卡1 ，1即为卡二 请检测simId值是否是0或1");
        }
        if (callback != null) {
            callback.invoke(josn);
        }
    }

    /**
     * Runs on each forwarding indicator change after registration and persists the value under
     * "state" so it survives restarts. call_label selects the code, for example a true indicator
     * after setTransCall yields code 100 with state true.
     */
    PhoneStateListener stateListener = new PhoneStateListener() { // 设置监听
        @Override
        public void onCallForwardingIndicatorChanged(boolean cfi) {
            //cfi:是否启动呼叫转移(true/false)
            stateListen = 1;
            transferState = cfi;
            SharedPrefsUtil.putValue(mWXSDKInstance.getContext(), "state", cfi);
            JSONObject josn = new JSONObject();
            switch (call_label) {
                case "set":
                    josn.put("code", 100); //设置呼叫转移执行成功
                    josn.put("msg", "设置呼叫转移执行成功");
                    break;
                case "cancel":
                    josn.put("msg", "取消呼叫转移执行成功");
                    josn.put("code", 101); //取消呼叫转移执行成功
                    break;
                case "query":
                    josn.put("msg", "查询呼叫转移执行成功");
                    josn.put("code", 102); //查询呼叫转移成功
                    break;
            }
            if (Msg.callStateBack != null) {
                josn.put("state", cfi);
                josn.put("tips", "当前是否启动呼叫转移:" + cfi);
                // invokeAndKeepAlive keeps the callback usable, so the same script function
                // receives every later change.
                Msg.callStateBack.invokeAndKeepAlive(josn);
            }

        }
    };

    @JSMethod
    public void callTransferStateListener(JSCallback callback) { // 获取状态
        // With the label cleared, indicator events carry only state and tips until a set, cancel
        // or query call sets it again.
        call_label = "";
        Msg.callStateBack = callback;
        // Before any listener event, the value persisted from an earlier run (false if none) is
        // pushed at once, giving the script an initial state.
        if (stateListen == 0 && Msg.callStateBack != null) {
            JSONObject josn = new JSONObject(); //主动调一次 初始化，默认是否是false
            transferState = SharedPrefsUtil.getValue(mWXSDKInstance.getContext(), "state", false);
            josn.put("state", transferState);
            josn.put("tips", "当前是否启动呼叫转移:" + transferState);
            Msg.callStateBack.invokeAndKeepAlive(josn);
        }
        manager = (TelephonyManager) mWXSDKInstance.getContext().getSystemService(Context.TELEPHONY_SERVICE); // 获取系统服务
        manager.listen(stateListener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR); //监听呼叫转移指示的变化（onCallForwardingIndicatorChanged）
    }

    @Override
    public void onActivityDestroy() {
        if (manager != null) {
            // LISTEN_NONE unregisters the listener, so it stops persisting values and invoking
            // callbacks through this instance once the activity is gone.
            manager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /*设置呼叫转移*/
    @JSMethod(uiThread = true)
    public void setTransCall(JSONObject optiones, final JSCallback callback) {
        call_label = "set";
        JSONObject josn = new JSONObject();
        // type picks one tel: code according to the mapping in this comment; a type outside 0 to 3
        // leaves the intent without data.
        int type = (int) optiones.get("type"); //0 无条件转移 1 占线转移  2 无应答转移 3 无信号转移
        String transferPhoneNum = (String) optiones.get("phoneNum"); //呼叫转移的号码
        int simId = (int) optiones.get("simId");
        // The empty check runs before format validation, so an empty number gives code 0 and a
        // wrongly formatted one gives code 1.
        if (transferPhoneNum != null && transferPhoneNum.length() > 0) {
            if (IsValidMobileNo(transferPhoneNum)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                if (type == 0) {
                    intent.setData(Uri.parse("tel:**21*" + transferPhoneNum + "%23"));
                } else if (type == 1) {
                    intent.setData(Uri.parse("tel:**67*" + transferPhoneNum + "%23"));
                } else if (type == 2) {
                    intent.setData(Uri.parse("tel:**61*" + transferPhoneNum + "%23"));
                } else if (type == 3) {
                    intent.setData(Uri.parse("tel:**62*" + transferPhoneNum + "%23"));
                }

                TelecomManager telecomManager = (TelecomManager) mWXSDKInstance.getContext().getSystemService(Context.TELECOM_SERVICE);
                // Without READ_PHONE_STATE nothing is dialed, and the script side gets code 2.
                if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    josn.put("code", 2);
                    josn.put("msg", "权限被拒绝");
                } else {
                    // simId indexes the list of call-capable accounts and must be below its size;
                    // passing that handle makes the system dial the code through the matching SIM.
                    intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", telecomManager.getCallCapablePhoneAccounts().get(simId));
                    mWXSDKInstance.getContext().startActivity(intent);
                    josn.put("code", 200);
                    josn.put("msg", "success");
                }
            } else {
                josn.put("code", 1);
                josn.put("msg", "号码输入有误，请重新输入");
            }

        } else {
            josn.put("code", 0);
            josn.put("msg", "号码为空");
        }
        if (callback != null) {
            callback.invoke(josn);
        }
    }

    /*取消呼叫转移*/
    @JSMethod(uiThread = true)
    public void cancleTransCall(JSONObject optiones, final JSCallback callback) {
        // The label is set before dialing so that the indicator change this request causes is
        // reported with code 101.
        call_label = "cancel";
        JSONObject josn = new JSONObject();
        int type = (int) optiones.get("type"); //0 无条件转移 1 占线转移  2 无应答转移 3 无信号转移
        int simId = (int) optiones.get("simId");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        if (type == 0) {
            intent.setData(Uri.parse("tel:%23%2321%23"));
        } else if (type == 1) {
            intent.setData(Uri.parse("tel:%23%2367%23"));
        } else if (type == 2) {
            intent.setData(Uri.parse("tel:%23%2361%23"));
        } else if (type == 3) {
            intent.setData(Uri.parse("tel:%23%2362%23"));
        }
        TelecomManager telecomManager = (TelecomManager) mWXSDKInstance.getContext().getSystemService(Context.TELECOM_SERVICE);
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            josn.put("code", 2);
            josn.put("msg", "权限被拒绝");
        } else {
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", telecomManager.getCallCapablePhoneAccounts().get(simId));
            mWXSDKInstance.getContext().startActivity(intent);
            josn.put("code", 200);
            josn.put("msg", "success");
        }
        if (callback != null) {
            callback.invoke(josn);
        }
    }


    /*查询呼叫转移*/
    @JSMethod(uiThread = true)
    public void queryTransCall(JSONObject optiones, final JSCallback callback) {
        // The label is set first so that the indicator event following the query is reported with
        // code 102.
        call_label = "query";
        JSONObject josn = new JSONObject();
        int type = (int) optiones.get("type"); //0 无条件转移 1 占线转移  2 无应答转移 3 无信号转移
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        if (type == 0) {
            intent.setData(Uri.parse("tel:*%2321%23"));
        } else if (type == 1) {
            intent.setData(Uri.parse("tel:*%2367%23"));
        } else if (type == 2) {
            intent.setData(Uri.parse("tel:*%2361%23"));
        } else if (type == 3) {
            intent.setData(Uri.parse("tel:*%2362%23"));
        }
        // FLAG_ACTIVITY_NEW_TASK lets the intent start even when the instance context is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mWXSDKInstance.getContext().startActivity(intent);
        josn.put("code", 200);
        // The reply goes out immediately with the cached state, not the query's outcome; any
        // updated value arrives later through the listener.
        josn.put("state", transferState);
        josn.put("tips", "当前是否启动呼叫转移:" + transferState);
        if (callback != null) {
            callback.invoke(josn);
        }
    }


    @JSMethod
    public void requestCallTransferPermissions(JSCallback callback) {
        // The stored callback is answered in onRequestPermissionsResult, which matches this
        // request by the same code 17.
        Msg.globalCallBack = callback;
        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.CALL_PHONE}, 17);
    }


    @JSMethod
    public void getPhoneCount(JSCallback callback) {
        TelephonyManager tm = (TelephonyManager) mWXSDKInstance.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Number of SIM slots the device supports, for example 2 on a dual-SIM phone; scripts can
        // use it to pick a valid simId.
        int phoneCount = tm.getPhoneCount();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phoneCount", phoneCount);
        jsonObject.put("msg", "success");
        if (callback != null) {
            callback.invoke(jsonObject);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 17) {
            Boolean flag = false;
            String msg = "权限被允许";
            // Only one permission is requested, so only the first result is read; an empty array,
            // as when the request is interrupted, counts as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                flag = true;
                Log.i("CMCC", "权限被允许");
            } else {
                Log.i("CMCC", "权限被拒绝");
                msg = "权限被拒绝";
            }
            if (Msg.globalCallBack != null) {
                JSONObject josn = new JSONObject();
                josn.put("msg", msg);
                josn.put("flag", flag);
                Msg.globalCallBack.invokeAndKeepAlive(josn);
            }
        }
    }

    /**
     * 验证输入的手机号是否有误
     **/
    public static boolean IsValidMobileNo(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Eleven digits, a leading 1, then one of 3, 4, 5, 7, 8 or 9. For example, "13812345678"
        // passes, while "12345678901" fails on its second digit and "+8613812345678" fails on the
        // plus sign and length.
        String regexp = "[1][345789]\\d{9}";
        return str.matches(regexp);

    }

    /***
     * 系统拨打号码方式
     * Returns whether the number was dialed.
     */
    public boolean call(Context ctx, int slotIndex, String no) {
        // Returns false when no TelecomManager is available or READ_PHONE_STATE is not granted,
        // and returns true as soon as the call intent has been started.
        TelecomManager systemService = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        if (systemService != null) {
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            List<PhoneAccountHandle> phoneAccountHandleList = systemService.getCallCapablePhoneAccounts();
            Log.d("-----------", "" + phoneAccountHandleList.size());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + no));
            // slotIndex picks the account from the call-capable list, so it must be below the size
            // logged above.
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(slotIndex));
            ctx.startActivity(intent);
            return true;
        }
        return false;
    }


}
