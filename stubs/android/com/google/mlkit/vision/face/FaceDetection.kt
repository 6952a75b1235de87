// Stand-in for ML Kit face detection, whose native Android libraries can't load on a desktop JVM.
// A face is the box around the pixels that differ from the image's corner colour; an image of one
// colour has none. A found face reports both eyes open.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(val options: FaceDetectorOptions) {
    fun process(image: InputImage): Task<List<Face>> {
        val bmp = image.bitmap
        val background = bmp.getPixel(0, 0)
        var left = bmp.width
        var top = bmp.height
        var right = -1
        var bottom = -1
        for (y in 0 until bmp.height) {
            for (x in 0 until bmp.width) {
                if (bmp.getPixel(x, y) != background) {
                    left = minOf(left, x); right = maxOf(right, x)
                    top = minOf(top, y); bottom = maxOf(bottom, y)
                }
            }
        }
        val faces = if (right < 0) emptyList() else listOf(Face(Rect(left, top, right + 1, bottom + 1), 1f, 1f))
        return Tasks.forResult(faces)
    }
}

class Face(val boundingBox: Rect, val leftEyeOpenProbability: Float?, val rightEyeOpenProbability: Float?)

class FaceDetectorOptions private constructor(val performanceMode: Int, val landmarkMode: Int, val classificationMode: Int) {
    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
    }

    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var landmarkMode = 1
        private var classificationMode = 1
        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, classificationMode)
    }
}
