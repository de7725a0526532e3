/*
 * Interface for a single hook that takes no arguments.
 */
package com.solsavik.calltransfer.util;

public interface JsJobEvent{
    void doJobEvent();
}
