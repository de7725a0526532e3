package uni.UNI1517055.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

/**
 * Empty subclass; all behavior comes unchanged from AbsWXCallbackActivity.
 */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
