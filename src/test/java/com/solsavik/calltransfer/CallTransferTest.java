/*
 * Checks CallTransferModel, callStateService, the manifest and WXEntryActivity under Robolectric
 * with assertions. setUp clears the static fields of Msg and CallTransferModel, builds a fresh
 * activity and module, registers two enabled SIM accounts and grants READ_PHONE_STATE. Every
 * answer the module sends through the shared callback is appended to answers in order. answer()
 * checks the code of the latest answer. assertDialed consumes the next started activity and checks
 * its tel URI and SIM account. indicatorChanged fires the forwarding indicator on the last
 * registered telephony listener.
 */
package com.solsavik.calltransfer;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.solsavik.calltransfer.service.callStateService;
import com.solsavik.calltransfer.util.Msg;
import com.solsavik.calltransfer.util.SharedPrefsUtil;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uni.UNI1517055.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class CallTransferTest {
    /**
     * The number the module is expected to accept.
     */
    private static final String NUMBER = "13912345678";
    /**
     * Indexed by option type 0 to 3: set dials **code*number#, cancel dials ##code#, and query
     * dials *#code#.
     */
    private static final String[] CODES = {"21", "67", "61", "62"};

    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * Both methods append, so the tests do not depend on which one the module uses. The cast fails
     * unless the module answers with a JSONObject.
     */
    private final JSCallback callback = new JSCallback() {
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            answers.add((JSONObject) data);
        }
    };
    /**
     * The index of each handle is the simId that the options pass.
     */
    private final PhoneAccountHandle[] sims = new PhoneAccountHandle[2];
    private Activity activity;
    private ShadowActivity phone;
    private CallTransferModel module;

    @Before
    public void setUp() {
        // These are static, so each test resets them to avoid seeing callbacks or state left by an
        // earlier one.
        Msg.callStateBack = null;
        Msg.globalCallBack = null;
        CallTransferModel.stateListen = 0;
        CallTransferModel.transferState = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        phone = shadowOf(activity);
        module = new CallTransferModel();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        for (int i = 0; i < sims.length; i++) {
            sims[i] = new PhoneAccountHandle(new ComponentName(activity, "Sim"), "sim" + i);
            telecom.registerPhoneAccount(PhoneAccount.builder(sims[i], "SIM " + i).build());
            shadowOf(telecom).enablePhoneAccount(sims[i], true);
        }
        // Lets the module's phone-state checks pass; the no-permission test denies it again.
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
    }

    private static JSONObject options(int type, String phoneNum, int simId) {
        JSONObject options = new JSONObject();
        options.put("type", type);
        options.put("phoneNum", phoneNum);
        options.put("simId", simId);
        return options;
    }

    /**
     * Throws if nothing has been answered yet. code is boxed to Integer and compared by equals, so
     * a Long code would not match.
     */
    private JSONObject answer(int code) {
        JSONObject last = answers.get(answers.size() - 1);
        assertEquals(code, last.get("code"));
        return last;
    }

    /**
     * Consumes the queued intent. Uri.decode turns the encoded '#' back into plain text before the
     * comparison.
     */
    private void assertDialed(String tel, PhoneAccountHandle sim) {
        Intent intent = phone.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:" + tel, Uri.decode(intent.getDataString()));
        assertEquals(sim, intent.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    /**
     * getListener returns only the listener registered last, so it reaches the module or the
     * service, whichever registered most recently.
     */
    private void indicatorChanged(boolean cfi) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).getListener().onCallForwardingIndicatorChanged(cfi);
    }

    /** Each indicator change is stored and reported with the code of the last set, cancel or query. */
    private void assertCodeAfterEachAction() {
        module.setTransCall(options(0, NUMBER, 0), null);
        indicatorChanged(true);
        assertEquals("当前是否启动呼叫转移:true", answer(100).get("tips"));
        // The default is the opposite of the expected value, so a missing key fails the assertion.
        assertTrue(SharedPrefsUtil.getValue(activity, "state", false));
        module.cancleTransCall(options(0, null, 0), null);
        indicatorChanged(false);
        assertEquals(false, answer(101).get("state"));
        assertFalse(SharedPrefsUtil.getValue(activity, "state", true));
        module.queryTransCall(options(0, null, 0), null);
        indicatorChanged(false);
        answer(102);
    }

    @Test
    public void startCallDialsTheNumberOnTheChosenSim() {
        module.startCall(options(0, NUMBER, 1), callback);
        answer(200);
        assertDialed(NUMBER, sims[1]);
    }

    @Test
    public void setTransCallDialsTheCodeOfEachType() {
        // For example, type 2 with NUMBER must dial **61*13912345678# on sims[0].
        for (int type = 0; type < 4; type++) {
            module.setTransCall(options(type, NUMBER, 0), callback);
            answer(200);
            assertDialed("**" + CODES[type] + "*" + NUMBER + "#", sims[0]);
        }
    }

    @Test
    public void cancleTransCallDialsTheCodeOfEachType() {
        for (int type = 0; type < 4; type++) {
            // For example, type 0 with simId 1 must dial ##21# on sims[1].
            module.cancleTransCall(options(type, null, 1), callback);
            answer(200);
            assertDialed("##" + CODES[type] + "#", sims[1]);
        }
    }

    @Test
    public void queryTransCallDialsAndAnswersTheLastKnownState() {
        // The indicator is set to true first, so each query answers with that last known state.
        module.callTransferStateListener(callback);
        indicatorChanged(true);
        for (int type = 0; type < 4; type++) {
            module.queryTransCall(options(type, null, 0), callback);
            assertEquals(true, answer(200).get("state"));
            Intent intent = phone.getNextStartedActivity();
            assertEquals("tel:*#" + CODES[type] + "#", Uri.decode(intent.getDataString()));
            // The flags must equal NEW_TASK alone; no SIM account is checked for queries.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        }
    }

    @Test
    public void stateListenerSendsTheStoredStateThenEachChangeWithTheLastActionsCode() {
        // The stored state comes back as the first answer, which has no code.
        SharedPrefsUtil.putValue(activity, "state", true);
        module.callTransferStateListener(callback);
        assertEquals(true, answers.get(0).get("state"));
        assertNull(answers.get(0).get("code"));
        indicatorChanged(false);
        // A change before any set, cancel or query carries no code.
        assertNull(answers.get(1).get("code"));
        assertCodeAfterEachAction();
    }

    @Test
    public void permissionRequestAsksForCallPhoneAndReportsTheResult() {
        module.requestCallTransferPermissions(callback);
        ShadowActivity.PermissionsRequest request = phone.getLastRequestedPermission();
        // The request uses code 17 and asks for CALL_PHONE alone.
        assertEquals(17, request.requestCode);
        assertArrayEquals(new String[]{CALL_PHONE}, request.requestedPermissions);
        module.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, answers.get(0).get("flag"));
        module.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, answers.get(1).get("flag"));
        assertEquals("权限被拒绝", answers.get(1).get("msg"));
        // An empty result array counts as a denial.
        module.onRequestPermissionsResult(17, request.requestedPermissions, new int[0]);
        assertEquals(false, answers.get(2).get("flag"));
        // Results for any other request code are ignored, so the count stays at 3.
        module.onRequestPermissionsResult(18, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, answers.size());
    }

    @Test
    public void getPhoneCountAnswersTheNumberOfSimSlots() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        module.getPhoneCount(callback);
        assertEquals(2, answers.get(0).get("phoneCount"));
    }

    @Test
    public void invalidNumbersAndSlotsAreRefusedWithoutDialing() {
        // An 11-digit number that the module rejects, with code 1.
        module.startCall(options(0, "12345678901", 0), callback);
        answer(1);
        // Slot 2 is outside the two registered accounts, so the answer is code 0.
        module.startCall(options(0, NUMBER, 2), callback);
        answer(0);
        module.setTransCall(options(0, "", 0), callback);
        answer(0);
        module.setTransCall(options(0, "139123456789", 0), callback);
        answer(1);
        // None of the refused calls may have started an activity.
        assertNull(phone.getNextStartedActivity());
    }

    @Test
    public void nothingIsDialedAndCode2IsAnsweredWithoutPhoneStatePermission() {
        shadowOf(activity.getApplication()).denyPermissions(READ_PHONE_STATE);
        module.startCall(options(0, NUMBER, 0), callback);
        answer(2);
        module.setTransCall(options(0, NUMBER, 0), callback);
        answer(2);
        module.cancleTransCall(options(0, null, 0), callback);
        answer(2);
        assertNull(phone.getNextStartedActivity());
        // Three answers for three calls proves that each call answered exactly once.
        assertEquals(3, answers.size());
    }

    @Test
    public void serviceStoresAndReportsEachIndicatorChange() {
        // Built without an intent; its onCreate listener becomes the last registered one, so
        // indicatorChanged reaches it.
        Robolectric.buildService(callStateService.class).create();
        indicatorChanged(true);
        // The state is stored even before any callback is set.
        assertTrue(SharedPrefsUtil.getValue(activity, "state", false));
        Msg.callStateBack = callback;
        assertCodeAfterEachAction();
    }

    @Test
    public void manifestDeclaresTheServiceTheCallbackActivityAndThePermissions() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo("uni.UNI1517055",
                PackageManager.GET_SERVICES | PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
        // Index 0 expects these to be the first service and the first activity that the manifest
        // declares.
        assertEquals(callStateService.class.getName(), info.services[0].name);
        assertEquals(WXEntryActivity.class.getName(), info.activities[0].name);
        // Exported, so another app can start it.
        assertTrue(info.activities[0].exported);
        assertTrue(Arrays.asList(info.requestedPermissions).containsAll(Arrays.asList(CALL_PHONE, READ_PHONE_STATE)));
    }

    @Test
    public void wxEntryActivityIsCreatedFromTheWeChatIntent() {
        Intent intent = new Intent().setClassName("uni.UNI1517055", "uni.UNI1517055.wxapi.WXEntryActivity");
        // A non-null result shows the manifest declares this component.
        assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
        assertNotNull(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get());
    }
}
