package com.bravilia.aa.nativeapp

import org.webrtc.IceCandidate

/** The WebRTC form of a received candidate; a mid-less section keeps an empty mid. */
internal fun ChatCallCandidate.toIce(): IceCandidate = IceCandidate(mid.orEmpty(), line, description)
