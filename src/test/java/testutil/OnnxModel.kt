/*
 * Writes protobuf bytes by hand through Proto, a byte stream with writers for varints, 32-bit
 * values and length-prefixed fields. `input`, `output`, `floats` and `node` each append one
 * message to a single graph, in call order, and return the builder so calls chain. ONNX needs each
 * node's inputs to be produced earlier, so nodes have to be added in order. `write` wraps the
 * graph in a model with IR version 7 and an opset 13 import for the empty domain.
 */
package testutil

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes tiny ONNX models (opset 13) for tests, as the ONNX protobuf: named inputs and outputs with
 * element types (FLOAT, UINT8, INT32) and dims (a number, or a name for a free dim; none leaves the
 * shape to the runtime), float initializers and nodes with int, float or ints attributes.
 */
class OnnxModel {
    /**
     * GraphProto field 2 is the graph's name.
     */
    private val graph = Proto().string(2, "test")

    /**
     * GraphProto fields 11 and 12 are the graph's inputs and outputs.
     */
    fun input(name: String, type: Int, vararg dims: Any) = apply { graph.msg(11, valueInfo(name, type, dims)) }

    fun output(name: String, type: Int, vararg dims: Any) = apply { graph.msg(12, valueInfo(name, type, dims)) }

    fun floats(name: String, dims: LongArray, vararg values: Float) = apply {
        // ONNX raw_data is little-endian whatever the host order, so the buffer's order is set
        // explicitly.
        val raw = ByteBuffer.allocate(4 * values.size).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { raw.putFloat(it) }
        // TensorProto fields: dims 1, data_type 2, name 8, raw_data 9; every initializer here is
        // FLOAT.
        graph.msg(5, Proto().apply { dims.forEach { varint(1, it) } }.varint(2, FLOAT.toLong()).string(8, name).bytes(9, raw.array()))
    }

    /**
     * NodeProto fields: input 1, output 2, op_type 4, attribute 5. Attribute type 20 is 1 for
     * FLOAT (value in field 2), 2 for INT (field 3) and 7 for INTS (field 8, one varint each).
     */
    fun node(op: String, inputs: List<String>, outputs: List<String>, vararg attributes: Pair<String, Any>) = apply {
        val node = Proto()
        inputs.forEach { node.string(1, it) }
        outputs.forEach { node.string(2, it) }
        node.string(4, op)
        for ((name, value) in attributes) {
            val attribute = Proto().string(1, name)
            when (value) {
                is Float -> attribute.fixed32(2, value.toRawBits()).varint(20, 1)
                is Int -> attribute.varint(3, value.toLong()).varint(20, 2)
                is LongArray -> attribute.apply { value.forEach { varint(8, it) } }.varint(20, 7)
                else -> error("attribute type ${value::class}")
            }
            node.msg(5, attribute)
        }
        graph.msg(1, node)
    }

    fun write(file: File): File = file.apply {
        // ModelProto fields: ir_version 1, opset_import 8 (domain 1, version 2), graph 7.
        writeBytes(Proto().varint(1, 7).msg(8, Proto().string(1, "").varint(2, 13)).msg(7, graph).toByteArray())
    }

    private fun valueInfo(name: String, type: Int, dims: Array<out Any>): Proto {
        val shape = Proto()
        // A String becomes a free dim_param in field 2, and a number becomes a dim_value in field
        // 1.
        dims.forEach { shape.msg(1, if (it is String) Proto().string(2, it) else Proto().varint(1, (it as Number).toLong())) }
        val tensor = Proto().varint(1, type.toLong())
        // With no dims, the shape is left out, so the runtime takes the shape the model computes.
        if (dims.isNotEmpty()) tensor.msg(2, shape)
        // ValueInfoProto holds its name and a TypeProto, whose tensor_type (field 1) holds
        // elem_type 1 and shape 2.
        return Proto().string(1, name).msg(2, Proto().msg(1, tensor))
    }

    private class Proto : ByteArrayOutputStream() {
        /**
         * The key is the field number shifted by 3 ORed with the wire type; for example, field 11
         * with wire type 2 gives 90.
         */
        fun tag(field: Int, wire: Int) = raw(((field shl 3) or wire).toLong())

        fun raw(value: Long): Proto = apply {
            var v = value
            // Writes 7 bits at a time, lowest first, setting the high bit while more remain; for
            // example, 300 gives 0xAC then 0x02.
            while (v and 0x7FL.inv() != 0L) { write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            write(v.toInt())
        }

        fun varint(field: Int, value: Long) = tag(field, 0).raw(value)

        /**
         * write(Int) keeps only the low 8 bits, so the four shifts emit the value little-endian.
         */
        fun fixed32(field: Int, bits: Int) = apply { tag(field, 5); for (i in 0 until 4) write(bits ushr (8 * i)) }

        /**
         * Wire type 2 carries the byte length as a varint before the data.
         */
        fun bytes(field: Int, data: ByteArray) = apply { tag(field, 2).raw(data.size.toLong()); write(data) }

        fun string(field: Int, text: String) = bytes(field, text.toByteArray())

        fun msg(field: Int, message: Proto) = bytes(field, message.toByteArray())
    }

    companion object {
        /**
         * These are the ONNX TensorProto element type codes.
         */
        const val FLOAT = 1
        const val UINT8 = 2
        const val INT32 = 6
    }
}
