package dtv.mobile.platform.huya.purelive.tars

import java.io.EOFException
import java.nio.ByteBuffer

/**
 * Reads Tars-encoded values by tag. Each field starts with a head: the tag in the high four bits
 * (15 means the tag follows in the next byte) and a TarsTypes code in the low four. Fields are in
 * tag order; a read skips the fields before its tag, and a missing field gives the default.
 * Input that ends inside a head or a value throws EOFException.
 */
internal class TarsInputStream(bytes: ByteArray) {
    private val buffer = ByteBuffer.wrap(bytes)

    private class Head(val tag: Int, val type: Int)

    private fun need(count: Int) {
        if (buffer.remaining() < count) throw EOFException("Tars input ended: $count more bytes needed")
    }

    private fun readHead(): Head {
        need(1)
        val first = buffer.get().toInt() and 0xFF
        var tag = first shr 4
        if (tag == 15) {
            need(1)
            tag = buffer.get().toInt() and 0xFF
        }
        return Head(tag, first and 0x0F)
    }

    /** Moves past the head of the field with this tag; false (and nothing read) if there is none. */
    private fun skipToTag(tag: Int): Head? {
        while (buffer.hasRemaining()) {
            val start = buffer.position()
            val head = readHead()
            if (head.type == TarsTypes.STRUCT_END || head.tag > tag) {
                buffer.position(start)
                return null
            }
            if (head.tag == tag) return head
            skipValue(head.type)
        }
        return null
    }

    private fun skipValue(type: Int) {
        when (type) {
            TarsTypes.BYTE -> skip(1)
            TarsTypes.SHORT -> skip(2)
            TarsTypes.INT, TarsTypes.FLOAT -> skip(4)
            TarsTypes.LONG, TarsTypes.DOUBLE -> skip(8)
            TarsTypes.STRING1 -> skip(readUnsignedByte())
            TarsTypes.STRING4 -> skip(readLength())
            TarsTypes.MAP -> repeat(readInt(0) * 2) { skipValue(readHead().type) }
            TarsTypes.LIST -> repeat(readInt(0)) { skipValue(readHead().type) }
            TarsTypes.SIMPLE_LIST -> {
                readHead()
                skip(readInt(0))
            }
            TarsTypes.STRUCT_BEGIN -> skipStruct()
            TarsTypes.STRUCT_END, TarsTypes.ZERO_TAG -> Unit
            else -> throw IllegalStateException("Unknown Tars type $type")
        }
    }

    private fun skipStruct() {
        while (true) {
            val head = readHead()
            if (head.type == TarsTypes.STRUCT_END) return
            skipValue(head.type)
        }
    }

    private fun skip(count: Int) {
        need(count)
        buffer.position(buffer.position() + count)
    }

    private fun readUnsignedByte(): Int {
        need(1)
        return buffer.get().toInt() and 0xFF
    }

    private fun readLength(): Int {
        need(4)
        return buffer.getInt()
    }

    fun readLong(tag: Int, default: Long = 0L): Long {
        val head = skipToTag(tag) ?: return default
        return when (head.type) {
            TarsTypes.ZERO_TAG -> 0L
            TarsTypes.BYTE -> { need(1); buffer.get().toLong() }
            TarsTypes.SHORT -> { need(2); buffer.getShort().toLong() }
            TarsTypes.INT -> { need(4); buffer.getInt().toLong() }
            TarsTypes.LONG -> { need(8); buffer.getLong() }
            else -> throw IllegalStateException("Tars tag $tag is type ${head.type}, not a number")
        }
    }

    fun readInt(tag: Int, default: Int = 0): Int = readLong(tag, default.toLong()).toInt()

    fun readDouble(tag: Int, default: Double = 0.0): Double {
        val head = skipToTag(tag) ?: return default
        return when (head.type) {
            TarsTypes.ZERO_TAG -> 0.0
            TarsTypes.FLOAT -> { need(4); buffer.getFloat().toDouble() }
            TarsTypes.DOUBLE -> { need(8); buffer.getDouble() }
            else -> throw IllegalStateException("Tars tag $tag is type ${head.type}, not a float")
        }
    }

    fun readString(tag: Int, default: String = ""): String {
        val head = skipToTag(tag) ?: return default
        val length = when (head.type) {
            TarsTypes.STRING1 -> readUnsignedByte()
            TarsTypes.STRING4 -> readLength()
            else -> throw IllegalStateException("Tars tag $tag is type ${head.type}, not a string")
        }
        need(length)
        val bytes = ByteArray(length)
        buffer.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /** A byte array, written as a SIMPLE_LIST. */
    fun readBytes(tag: Int): ByteArray {
        val head = skipToTag(tag) ?: return ByteArray(0)
        check(head.type == TarsTypes.SIMPLE_LIST) { "Tars tag $tag is type ${head.type}, not bytes" }
        readHead()
        val length = readInt(0)
        need(length)
        return ByteArray(length).also { buffer.get(it) }
    }

    /** A list whose elements are read, each at tag 0, by readElement. */
    fun <T> readList(tag: Int, readElement: (TarsInputStream) -> T): List<T> {
        val head = skipToTag(tag) ?: return emptyList()
        check(head.type == TarsTypes.LIST) { "Tars tag $tag is type ${head.type}, not a list" }
        return List(readInt(0)) { readElement(this) }
    }

    /** A map whose keys are read at tag 0 and values at tag 1. */
    fun <K, V> readMap(tag: Int, readKey: (TarsInputStream) -> K, readValue: (TarsInputStream) -> V): Map<K, V> {
        val head = skipToTag(tag) ?: return emptyMap()
        check(head.type == TarsTypes.MAP) { "Tars tag $tag is type ${head.type}, not a map" }
        return (0 until readInt(0)).associate { readKey(this) to readValue(this) }
    }

    /** A nested struct: fields it does not read are skipped up to its end. */
    fun <T : TarsStruct> readStruct(tag: Int, struct: T): T? {
        val head = skipToTag(tag) ?: return null
        check(head.type == TarsTypes.STRUCT_BEGIN) { "Tars tag $tag is type ${head.type}, not a struct" }
        struct.readFrom(this)
        skipStruct()
        return struct
    }
}
