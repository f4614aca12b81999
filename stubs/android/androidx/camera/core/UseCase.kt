// Stand-in for CameraX's UseCase (androidx.camera:camera-core). The camera device can't run under
// Robolectric; the stand-in camera (ProcessCameraProvider) serves a stand-in image instead.
package androidx.camera.core

abstract class UseCase internal constructor()
