// Stand-in for the uni-app / Weex runtime's script callback, which no registry serves.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers the script once. */
    void invoke(Object data);

    /** Answers the script and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
