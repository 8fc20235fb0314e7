/*
 * Lists the five states that a Bilibili QR code poll can report.
 */
package dtv.mobile.repo

enum class BilibiliQrStatus {
    Waiting,
    Scanned,
    Confirmed,
    Expired,
    Failed
}
