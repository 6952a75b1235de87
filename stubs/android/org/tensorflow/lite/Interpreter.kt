// Stand-in for TensorFlow Lite's Interpreter, whose native library can't load on a desktop JVM.
// The model has one output of shape [1, 192]; each output is the mean of its own equal slice of
// the input floats, so the same photo gives the same embedding and a different photo another.
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(private val model: ByteBuffer) {
    private val output = Tensor(intArrayOf(1, 192))

    fun getOutputTensor(index: Int): Tensor = output

    fun run(input: Any, out: Any) {
        val floats = (input as ByteBuffer).asFloatBuffer()
        val result = (out as Array<*>)[0] as FloatArray
        val slice = floats.remaining() / result.size
        for (i in result.indices) {
            var sum = 0f
            for (j in 0 until slice) sum += floats.get(i * slice + j)
            result[i] = sum / slice
        }
    }
}

class Tensor(private val shape: IntArray) {
    fun shape(): IntArray = shape
}
