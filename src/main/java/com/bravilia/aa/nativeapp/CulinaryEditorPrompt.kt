package com.bravilia.aa.nativeapp

private enum class CulinaryEditorPrompt { ZeroWithPhoto, ConfirmWeight, Reset }
