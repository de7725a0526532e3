// Stand-in for the uni-app / Weex runtime's module base class, which no registry serves.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /** Set by the runtime on each module it creates. */
    public WXSDKInstance mWXSDKInstance;

    /** The runtime forwards its activity's permission results here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
