/*
 * Thrown when the APK's directory has less usable space than the APK's size.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException

class AppUpdateStorageException : IOException()
