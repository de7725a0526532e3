/*
 * Runs the plug-in end to end in one Robolectric test that prints what happens instead of
 * asserting it. It sets up a phone with two enabled SIM accounts, loads the module class that the
 * plug-in registration asset names, and drives its script methods through reflection as a page
 * would. It then starts the state service, fires a forwarding-indicator change at every listener
 * it has collected, and finally builds WXEntryActivity from an explicit intent. run() sets
 * activity and module before call() reads them.
 */
package com.solsavik.calltransfer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solsavik.calltransfer.service.callStateService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import uni.UNI1517055.wxapi.WXEntryActivity;

/**
 * Plays the uni-app runtime, a script page, the phone's user and the network around the plug-in,
 * on a Robolectric phone with two SIM accounts: mvn -q test -Dtest=CallTransferExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallTransferExample {
    private Activity activity;
    private WXModule module;

    @Test
    public void run() throws Exception {
        // setup() drives the activity through create, start and resume, so it can start activities
        // and request permissions.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // Two slots, so getPhoneCount has two to report.
        shadowOf(telephony).setPhoneCount(2);
        for (int i = 0; i < 2; i++) {
            // The handles are registered in order sim0, sim1; CallTransferTest expects simId N to
            // select the Nth of them.
            PhoneAccountHandle sim = new PhoneAccountHandle(new ComponentName(activity, "Sim"), "sim" + i);
            telecom.registerPhoneAccount(PhoneAccount.builder(sim, "SIM " + i).build());
            shadowOf(telecom).enablePhoneAccount(sim, true);
        }
        ShadowApplication android = shadowOf(activity.getApplication());
        // The runtime asks for READ_PHONE_STATE when the app starts.
        android.grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // The runtime loads the module that the plug-in's registration names.
        JSONObject plugin = JSON.parseObject(new String(activity.getAssets().open("dcloud_uniplugins.json").readAllBytes()))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        // The named class needs a public no-argument constructor, and the cast fails if it is not
        // a WXModule.
        module = (WXModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
        // Must be set before any call, since the module reaches the activity through this
        // instance.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        System.out.println("loaded " + plugin.getString("name") + " as " + module.getClass().getName());

        // The script page.
        List<PhoneStateListener> listeners = new ArrayList<>();
        // Null options pick the one-argument form in call(), so the method must take only a
        // callback.
        call("getPhoneCount", null);
        call("requestCallTransferPermissions", null);
        // Granting in the shadow application before forwarding the result makes later permission
        // checks pass. The single GRANTED entry is sent whatever number of permissions was asked
        // for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        android.grantPermissions(request.requestedPermissions);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        call("callTransferStateListener", null);
        // getListener returns only the most recently registered listener, so the module's listener
        // is captured here, before the service registers its own.
        listeners.add(shadowOf(telephony).getListener());
        // fastjson accepts these unquoted keys and single-quoted strings.
        call("startCall", "{phoneNum:'13912345678',simId:1}");
        call("setTransCall", "{type:1,phoneNum:'12345',simId:0}");
        call("setTransCall", "{type:0,phoneNum:'13912345678',simId:0}");
        call("queryTransCall", "{type:0}");
        call("cancleTransCall", "{type:0,simId:0}");

        // The app's script starts the service, and Android creates it.
        activity.startService(new Intent(activity, callStateService.class));
        // getNextStartedService hands over the intent queued by startService, and create() runs
        // onCreate, where the next listener is expected to be registered.
        Robolectric.buildService(callStateService.class, android.getNextStartedService()).create();
        listeners.add(shadowOf(telephony).getListener());
        System.out.println("network: call forwarding indicator on");
        // Both the module's listener and the service's listener receive the change, as they would
        // from the network.
        for (PhoneStateListener listener : listeners) {
            listener.onCallForwardingIndicatorChanged(true);
        }

        Intent wechat = new Intent().setClassName("uni.UNI1517055", "uni.UNI1517055.wxapi.WXEntryActivity");
        // create() takes the activity only as far as onCreate.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, wechat).create().get();
        System.out.println("WeChat intent started " + entry.getClass().getName());
    }

    /** Calls a @JSMethod by name, as a script page does, and prints each answer and dialed URI. */
    private void call(String name, String options) throws Exception {
        // The two methods print different labels, so kept-alive answers can be told apart from
        // one-time answers.
        JSCallback callback = new JSCallback() {
            public void invoke(Object data) {
                System.out.println(name + " -> " + data);
            }

            public void invokeAndKeepAlive(Object data) {
                System.out.println(name + " callback -> " + data);
            }
        };
        // getMethods includes inherited public methods. Every annotated overload with this name is
        // invoked, and an unknown name does nothing.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                System.out.println("script: " + name + (options == null ? "" : " " + options));
                if (options == null) {
                    method.invoke(module, callback);
                } else {
                    method.invoke(module, JSON.parseObject(options), callback);
                }
            }
        }
        // Drains the shadow's queue of started activities, so intents from this call do not print
        // under the next one; non-call intents are discarded.
        for (Intent dialed; (dialed = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(dialed.getAction())) {
                System.out.println("  dialed " + dialed.getData());
            }
        }
    }
}
