/*
 * Structs fill their own fields from a TarsInputStream, possibly throwing EOFException.
 */
package dtv.mobile.platform.huya.purelive.tars

import java.io.EOFException

/** Tars 结构体的反序列化入口 `readFrom`。 */
internal interface TarsStruct {
    @Throws(EOFException::class)
    fun readFrom(input: TarsInputStream)
}
