// Stand-in for the uni-app / Weex runtime's module base class, which no registry serves.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /** Set by the runtime on each module it creates. */
    public WXSDKInstance mWXSDKInstance;

    /** The runtime calls this when the page's activity is destroyed. */
    public void onActivityDestroy() {
    }

    /** The runtime forwards its activity's permission results here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
