package com.bravilia.aa.nativeapp

/** One device a call can use: its system id and the label shown in the device sheet. */
data class CallDeviceOption(val id: String, val label: String)
