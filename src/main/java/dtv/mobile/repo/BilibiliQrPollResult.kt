/*
 * Carries one QR poll outcome: a status plus an optional message.
 */
package dtv.mobile.repo

data class BilibiliQrPollResult(
    val status: BilibiliQrStatus,
    val message: String? = null
)
