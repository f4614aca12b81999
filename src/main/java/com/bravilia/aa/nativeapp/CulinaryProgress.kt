package com.bravilia.aa.nativeapp

internal enum class CulinaryProgress{Waiting,Complete,Empty}
