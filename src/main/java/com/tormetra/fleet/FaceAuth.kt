/*
 * Turns photos into face embeddings using ML Kit face detection and a TensorFlow Lite model, keeps
 * one reference embedding in shared preferences, and compares later photos against it. saveFace
 * and verifyFace both decode an image file and pass it through getEmbedding, which detects a face,
 * crops and scales it, normalizes the pixels and runs the interpreter. verifyFace can only return
 * true after saveFace has stored an embedding. Embeddings are persisted as comma-joined float
 * strings. runLivenessCheck uses only the detector's eye-open probabilities, not the model.
 */
package com.tormetra.fleet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter

class FaceAuth(private val context: Context) {
    /**
     * The model is mapped and the interpreter built on first access, so the first getEmbedding
     * call pays the loading cost.
     */
    private val interpreter: Interpreter by lazy {
        val model = loadModelFile("mobile_facenet.tflite")
        Interpreter(model)
    }

    /**
     * Maps only the asset's byte range, from startOffset for declaredLength bytes, read-only into
     * memory.
     */
    private fun loadModelFile(modelName: String): ByteBuffer {
        val assetFileDescriptor = context.assets.openFd(modelName)
        val inputStream = FileInputStream(assetFileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = assetFileDescriptor.startOffset
        val declaredLength = assetFileDescriptor.declaredLength
        val buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        // A mapped buffer stays valid after its channel is closed, so closing the stream here does
        // not invalidate the returned model bytes.
        inputStream.close()
        assetFileDescriptor.close()
        return buffer
    }

    private val prefs = context.getSharedPreferences("faceauth", Context.MODE_PRIVATE)

    fun FloatArray.toPrefString(): String =
        joinToString(",")

    /**
     * An empty string yields an empty array; any non-numeric piece makes toFloat throw.
     */
    private fun String.toFloatArray(): FloatArray =
        if (isEmpty()) FloatArray(0)
        else split(",").map { it.toFloat() }.toFloatArray()

    /**
     * Classification mode is what supplies the eye-open probabilities read in runLivenessCheck.
     */
    private val detectorOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .build()
    private val faceDetector = FaceDetection.getClient(detectorOptions)

    suspend fun getEmbedding(bitmap: Bitmap): FloatArray? = withContext(Dispatchers.Default) {
        val image = InputImage.fromBitmap(bitmap, 0)
        val faces = faceDetector.process(image).awaitResult()
        if (faces.isNullOrEmpty()) return@withContext null
        // When several faces are detected, only the first one in the result list is embedded.
        val face = faces[0]
        val box = face.boundingBox
        // Clamp the face box to the bitmap bounds
        val cropped = Bitmap.createBitmap(
            bitmap,
            box.left.coerceAtLeast(0),
            box.top.coerceAtLeast(0),
            box.right.coerceAtMost(bitmap.width) - box.left.coerceAtLeast(0),
            box.bottom.coerceAtMost(bitmap.height) - box.top.coerceAtLeast(0)
        )
        // The model input is one 112x112 RGB image of 4-byte floats, so the buffer is
        // 1*112*112*3*4 = 150528 bytes.
        val resized = Bitmap.createScaledBitmap(cropped, 112, 112, true)
        val input = ByteBuffer.allocateDirect(1 * 112 * 112 * 3 * 4)
            .order(ByteOrder.nativeOrder())
        for (y in 0 until 112) {
            for (x in 0 until 112) {
                val px = resized.getPixel(x, y)
                // Maps each 0..255 channel to roughly -1..1: 0 becomes -0.996, 255 becomes 0.996.
                input.putFloat(((px shr 16 and 0xFF) - 127.5f) / 128)
                input.putFloat(((px shr 8 and 0xFF) - 127.5f) / 128)
                input.putFloat(((px and 0xFF) - 127.5f) / 128)
            }
        }
        // The embedding length is taken from the model's output tensor shape rather than fixed
        // here.
        val output = Array(1) { FloatArray(interpreter.getOutputTensor(0).shape()[1]) }
        // The putFloat calls left the position at the end, so it must be reset before the
        // interpreter reads the buffer.
        input.rewind()
        interpreter.run(input, output)
        output[0]
    }

    fun isFaceRegistered(): Boolean {
        // Stored face embedding
        return prefs.contains("face_embed")
    }

    suspend fun saveFace(path: String): Boolean = withContext(Dispatchers.Default) {
        try {
            val bmp = BitmapFactory.decodeFile(path)
            // A file that fails to decode makes the !! throw, which the catch turns into false.
            val embed = getEmbedding(bmp!!)
            if (embed == null) return@withContext false

            // Path and embedding are written in one edit; apply persists asynchronously.
            prefs.edit()
                .putString("face_path", path)
                .putString("face_embed", embed.toPrefString())
                .apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getRegisteredFacePath(): String? = prefs.getString("face_path", null)
    private fun getRegisteredEmbedding(): FloatArray? =
        prefs.getString("face_embed", null)?.toFloatArray()

    suspend fun verifyFace(photoPath: String): Boolean = withContext(Dispatchers.Default) {
        // Without a stored embedding this returns false before any file is decoded.
        val reference = getRegisteredEmbedding() ?: return@withContext false
        try {
            val bmp = BitmapFactory.decodeFile(photoPath)
            val embed = getEmbedding(bmp!!) ?: return@withContext false
            // Cosine similarity lies between -1 and 1, and only values above 0.8 count as a match.
            val sim = cosineSimilarity(reference, embed)
            sim > 0.8f // tweak threshold
        } catch (e: Exception) {
            false
        }
    }

    suspend fun runLivenessCheck(frames: List<Bitmap>): Boolean = withContext(Dispatchers.Default) {
        if (frames.isEmpty()) return@withContext false

        // Eye-open check on the first frame using ML Kit's eye-open probabilities
        val face = faceDetector.process(InputImage.fromBitmap(frames[0], 0)).awaitResult()
            ?.firstOrNull() ?: return@withContext false

        // A missing probability counts as 0, so that eye fails the 0.5 test.
        val leftEyeOpen = face.leftEyeOpenProbability ?: 0f
        val rightEyeOpen = face.rightEyeOpenProbability ?: 0f

        // Passes only when both eyes are open
        leftEyeOpen > 0.5f && rightEyeOpen > 0.5f
    }


    /**
     * Example: v1=(1,0), v2=(1,1) gives dot 1 and norms 1 and √2, so 0.707, below the 0.8 used in
     * verifyFace. Vectors of different length score 0.
     */
    private fun cosineSimilarity(v1: FloatArray, v2: FloatArray): Float {
        if (v1.size != v2.size) return 0f
        var dot = 0f
        var norm1 = 0f
        var norm2 = 0f
        for (i in v1.indices) {
            dot += v1[i] * v2[i]
            norm1 += v1[i] * v1[i]
            norm2 += v2[i] * v2[i]
        }
        return dot / (sqrt(norm1) * sqrt(norm2))
    }
}
