// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite; its runtime is native
// code built for Android devices only, none for the test host's JVM, so the served AAR is left out
// of the build), written from the image detector's calls. It runs no network: the model it is given
// is the placeholder asset nsfw_model.tflite, which names the input's shape and the output's
// classes; an input of that shape is scored wholly as the class named "safe".
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer, options: Options) {
    class Options {
        fun setNumThreads(numThreads: Int): Options = this
        fun setUseXNNPACK(useXNNPACK: Boolean): Options = this
    }

    /** The placeholder's lines by their first word: `input` the input's dimensions, `output` the output's classes. */
    private val spec = ByteArray(model.remaining()).also { model.duplicate().get(it) }.decodeToString()
        .lines().map { it.trim().split(Regex("\\s+")) }.filter { it.size > 1 }.associate { it[0] to it.drop(1) }
    private val inputBytes = spec.getValue("input").fold(4) { bytes, dim -> bytes * dim.toInt() }
    private val classes = spec.getValue("output")

    /** [input]: the float tensor as a buffer; [output]: one row of class scores for each input. */
    fun run(input: Any, output: Any) {
        val buffer = input as ByteBuffer
        require(buffer.remaining() == inputBytes) { "input of ${buffer.remaining()} bytes; the model takes $inputBytes" }
        for (row in output as Array<*>) {
            val scores = row as FloatArray
            require(scores.size == classes.size) { "output of ${scores.size} classes; the model gives ${classes.size}" }
            classes.forEachIndexed { i, name -> scores[i] = if (name == "safe") 1f else 0f }
        }
    }

    fun close() {}
}
