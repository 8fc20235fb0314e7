/*
 * Exercises three library pieces without a network. The Douyu directory API classes run against a
 * Ktor mock engine. The Tars reader used for Huya reads bytes hand-encoded by the local Tars
 * writer. AppLog writes its export to a file. The mock copies the request path into every room's
 * "rn" field, so the test can assert the URL each API built. The Tars tests write one field per
 * tag and read them back in ascending tag order, checking both decoded values and skipped fields.
 */
package dtv.mobile.platform

import dtv.mobile.platform.douyu.DouyuCate2DirectoryApi
import dtv.mobile.platform.douyu.DouyuCate3DirectoryApi
import dtv.mobile.platform.huya.purelive.tars.TarsInputStream
import dtv.mobile.platform.huya.purelive.tars.TarsStruct
import dtv.mobile.util.AppLog
import dtv.mobile.util.AppLogExportResult
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    /** Douyu's directory, answering with as many rooms as the query's limit, named after the path. */
    private val client = HttpClient(MockEngine { request ->
        val limit = request.url.parameters["limit"]!!.toInt()
        // Room ids run from 1 to limit, so a limit of 3 yields rids 1, 2 and 3; the "extra" field
        // is absent from the model and decodes only because ignoreUnknownKeys is set.
        val rooms = (1..limit).joinToString(",") { """{"rid":$it,"rn":"${request.url.encodedPath}","nn":"主播$it","extra":0}""" }
        respond("""{"code":0,"data":{"rl":[$rooms],"pgcnt":7}}""", headers = headersOf(HttpHeaders.ContentType, "application/json"))
    }) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }

    @Test
    fun douyuDirectoryCallsBuildTheirPathRaiseThePageAndDecode() = runBlocking {
        val cate2 = DouyuCate2DirectoryApi(client).fetchMixListV1("270", 0, 3)
        assertEquals(0, cate2.code)
        assertEquals(7, cate2.data!!.pgcnt)
        assertEquals(listOf(1L, 2L, 3L), cate2.data!!.rl.map { it.rid })
        // Arguments ("270", 0, 3) must produce a path ending in "2_270/1" with three rooms, and
        // ("101", 4, 1) a path ending in "3_101/4" with one room; pgcnt is 7 whatever the request.
        assertEquals("/gapi/rkc/directory/mixListV1/2_270/1", cate2.data!!.rl.first().rn)
        val cate3 = DouyuCate3DirectoryApi(client).fetchMixListV1("101", 4, 1)
        assertEquals("/gapi/rkc/directory/mixListV1/3_101/4", cate3.data!!.rl.single().rn)
    }

    /** Writes Tars fields as the Huya protocol encodes them. */
    private class Tars {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        fun head(tag: Int, type: Int) = apply {
            // A tag below 15 shares one byte with the type, tag in the high nibble; tag 2 with
            // type 6 gives 0x26. Larger tags write 0xF0 or'd with the type, then the tag as its
            // own byte, so tag 20 gives 0xF6 then 0x14.
            if (tag < 15) out.writeByte(tag shl 4 or type) else { out.writeByte(0xF0 or type); out.writeByte(tag) }
        }
        fun byte(tag: Int, v: Int) = head(tag, 0).also { out.writeByte(v) }
        fun int(tag: Int, v: Int) = head(tag, 2).also { out.writeInt(v) }
        /**
         * The length goes in one byte, so this helper only fits strings of up to 255 UTF-8 bytes;
         * the long text at tag 5 is written with type 7 and a four-byte length instead.
         */
        fun string(tag: Int, v: String) = head(tag, 6).also { v.toByteArray().let { out.writeByte(it.size); out.write(it) } }
    }

    /**
     * Reads tag 0 and tag 2 only, so the string written at tag 1 inside the struct must be skipped
     * by the reader.
     */
    private class Message : TarsStruct {
        var user = ""
        var level = 0
        override fun readFrom(input: TarsInputStream) {
            user = input.readString(0)
            level = input.readInt(2)
        }
    }

    @Test
    fun tarsReadsEachTypeByTagSkippingWhatIsNotAsked() {
        val longText = "长".repeat(100)
        val t = Tars()
        // Type codes as the reads below expect them: 0 byte, 1 short, 2 int, 3 long, 5 double, 6
        // and 7 strings, 8 map, 9 list, 10 and 11 struct start and end, 12 zero, 13 byte array.
        t.byte(0, 7).head(1, 1).out.writeShort(-2)
        t.head(2, 12).head(3, 3).out.writeLong(1L shl 40)
        t.head(4, 5).out.writeDouble(2.5)
        t.head(5, 7).out.apply { writeInt(longText.toByteArray().size); write(longText.toByteArray()) }
        // A list writes its count as an int at tag 0 (here 2), then each element at tag 0.
        t.head(6, 9).int(0, 2).string(0, "a").string(0, "b")
        // The map's count is written as a byte, so readMap must accept a narrower integer type for
        // the count; keys sit at tag 0 and values at tag 1.
        t.head(7, 8).byte(0, 1).string(0, "k").string(1, "v")
        // Field 2 of the struct is a byte while Message reads it with readInt; head(0, 11) closes
        // the struct.
        t.head(8, 10).string(0, "观众").string(1, "skipped").byte(2, 9).head(0, 11)
        // A byte array: an inner head for the element type, the length 3 as a byte at tag 0, then
        // the raw bytes.
        t.head(9, 13).head(0, 0).byte(0, 3).out.write(byteArrayOf(1, 2, 3))
        t.string(20, "far")
        val input = TarsInputStream(t.bytes.toByteArray())
        assertEquals(7, input.readInt(0))
        assertEquals(-2L, input.readLong(1))
        // Tag 2 was written as type 12 with no payload and reads back as zero.
        assertEquals(0L, input.readLong(2))
        assertEquals(1L shl 40, input.readLong(3))
        assertEquals(2.5, input.readDouble(4), 0.0)
        assertEquals(longText, input.readString(5))
        assertEquals(listOf("a", "b"), input.readList(6) { it.readString(0) })
        assertEquals(mapOf("k" to "v"), input.readMap(7, { it.readString(0) }, { it.readString(1) }))
        val message = input.readStruct(8, Message())!!
        assertEquals("观众" to 9, message.user to message.level)
        assertArrayEquals(byteArrayOf(1, 2, 3), input.readBytes(9))
        // Tag 15 was never written, because the stream jumps from 9 to 20; the read returns the
        // empty string and must leave tag 20 unread for the next line.
        assertEquals("", input.readString(15))
        assertEquals("far", input.readString(20))
    }

    @Test
    fun tarsInputThatEndsEarlyThrowsEof() {
        // Dropping the last two bytes leaves the declared string length longer than the bytes that
        // remain.
        val cut = Tars().string(0, "完整的字符串").bytes.toByteArray().dropLast(2).toByteArray()
        assertThrows(EOFException::class.java) { TarsInputStream(cut).readString(0) }
        // 0x12 is tag 1 with type 2, which promises four bytes of int, but only one byte follows.
        assertThrows(EOFException::class.java) { TarsInputStream(byteArrayOf(0x12, 0)).readInt(1) }
    }

    @Test
    fun appLogExportsItsRecentLinesToAFile() = runBlocking {
        AppLog.i("Test", "first line")
        AppLog.e("Test", "went wrong", IllegalStateException("boom"))
        // The cast fails the test with a ClassCastException if the export returns any result other
        // than Success.
        val result = AppLog.exportToFile() as AppLogExportResult.Success
        val text = File(result.absolutePath).readText()
        // The export must hold level-prefixed lines such as "I/Test:" and "E/Test:" as well as the
        // exception's message.
        assertTrue(text.contains("I/Test: first line") && text.contains("E/Test: went wrong") && text.contains("boom"))
    }
}
