/*
 * Type codes that label each encoded Tars field, telling the reader how to decode its value.
 */
package dtv.mobile.platform.huya.purelive.tars

/** Tars 编码的 tag-length 类型编号。 */
internal object TarsTypes {
    const val BYTE = 0x00
    const val SHORT = 0x01
    const val INT = 0x02
    const val LONG = 0x03
    const val FLOAT = 0x04
    const val DOUBLE = 0x05
    /**
     * STRING1 and STRING4 differ only in the width of their length prefix.
     */
    const val STRING1 = 0x06
    const val STRING4 = 0x07
    const val MAP = 0x08
    const val LIST = 0x09
    const val STRUCT_BEGIN = 0x0A
    const val STRUCT_END = 0x0B
    const val ZERO_TAG = 0x0C
    const val SIMPLE_LIST = 0x0D
}
