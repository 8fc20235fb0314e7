/*
 * Serializable client description; appVersion defaults to null, so decoding accepts input that
 * omits it.
 */
package dtv.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class LanSyncSource(
    val client: String,
    val appVersion: String? = null,
)
