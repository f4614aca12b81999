// Stand-in for CameraX's ImageAnalysis (androidx.camera:camera-core). The camera device can't run
// under Robolectric; the stand-in camera (ProcessCameraProvider) hands its frames to the analyzer
// set here. Only the members the app calls.
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var target: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    fun clearAnalyzer() {
        target = null
    }

    /** Called by the stand-in camera for each frame; a frame nobody analyzes is closed. */
    internal fun deliver(frame: ImageProxy) {
        val (executor, analyzer) = target ?: return frame.close()
        executor.execute { analyzer.analyze(frame) }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
