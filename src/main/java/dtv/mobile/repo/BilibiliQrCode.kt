/*
 * Pairs a QR code URL with the key that identifies that code.
 */
package dtv.mobile.repo

data class BilibiliQrCode(
    val url: String,
    val qrcodeKey: String
)
