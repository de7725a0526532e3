/*
 * Runs a background service that listens only for changes to the telephony call-forwarding
 * indicator and passes each change on. Each change sets CallTransferModel.stateListen to 1 and
 * saves the flag under "state" in shared preferences. If Msg.callStateBack is set, it also
 * receives a JSON result whose code depends on CallTransferModel.call_label. Listening starts in
 * onCreate and stops in onDestroy.
 */
package com.solsavik.calltransfer.service;

import static android.content.ContentValues.TAG;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.solsavik.calltransfer.CallTransferModel;
import com.solsavik.calltransfer.util.Msg;
import com.solsavik.calltransfer.util.SharedPrefsUtil;

public class callStateService extends Service {
    private TelephonyManager mTelephonyManager;
    private MyPhoneStateListener mPhoneStateListener;

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTelephonyManager = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new MyPhoneStateListener();
        // Only the forwarding-indicator event is requested, so no other PhoneStateListener
        // callbacks reach this listener.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);

    }

    @Override
    public void onDestroy() {
        // Passing LISTEN_NONE ends the registration made in onCreate, so the listener gets no
        // callbacks once the service is destroyed.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    class MyPhoneStateListener extends PhoneStateListener{
        @Override  
        public void onCallForwardingIndicatorChanged(boolean cfi) {
            CallTransferModel.stateListen=1;
            Log.i(TAG, "onCallForwardingIndicatorChanged  CFI ="+cfi);
            Log.d("haha", "--onCallForwardingIndicatorChanged: "+cfi);
            super.onCallForwardingIndicatorChanged(cfi);
            SharedPrefsUtil.putValue(getApplicationContext(),"state",cfi);
            JSONObject obj=new JSONObject();
            // Labels map to codes: set gives 100, cancel gives 101, query gives 102; any other
            // label adds no code or msg.
            switch (CallTransferModel.call_label){
                case "set":
                    obj.put("code",100);
                    obj.put("msg","设置呼叫转移执行成功");
                    break;
                case "query":
                    obj.put("msg","查询呼叫转移执行成功");
                    obj.put("code",102);
                    break;
                case "cancel":
                    obj.put("msg","取消呼叫转移执行成功");
                    obj.put("code",101);
                    break;
            }

            // invokeAndKeepAlive leaves the callback usable, so each later indicator change can be
            // sent through it again.
            if (Msg.callStateBack!=null) {
                obj.put("state",cfi);
                obj.put("tips","当前是否启动呼叫转移:"+cfi);
                Msg.callStateBack.invokeAndKeepAlive(obj);
            }
        }
    }
}
