package com.bravilia.aa.nativeapp

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** An SdpObserver that ignores every result; subclasses override what they need. */
private open class CallSdpObserver : SdpObserver {
    override fun onCreateSuccess(value: SessionDescription?) = Unit
    override fun onSetSuccess() = Unit
    /**
     * Failures are dropped silently; override these to notice a failed create or set.
     */
    override fun onCreateFailure(error: String?) = Unit
    override fun onSetFailure(error: String?) = Unit
}
