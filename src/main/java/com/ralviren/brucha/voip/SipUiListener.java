/*
 * Callback that SipEngineV2 invokes once its stream or video call is released or fails.
 */
package com.ralviren.brucha.voip;

public interface SipUiListener {

    void onErrorOrRelease();
}
