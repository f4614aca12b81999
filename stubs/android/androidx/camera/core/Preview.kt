// Stand-in for CameraX's Preview (androidx.camera:camera-core). The camera device can't run under
// Robolectric; nothing is drawn from the stand-in camera, so the preview only takes its place in
// the binding. Only the members the app calls.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    class Builder {
        fun build(): Preview = Preview()
    }
}
