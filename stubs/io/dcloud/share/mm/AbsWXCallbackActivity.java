// Plain stand-in for the uni-app share module's WeChat callback activity, a sign-in/share service
// that is not rebuilt here: it only lets WXEntryActivity run as an Activity.
package io.dcloud.share.mm;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
