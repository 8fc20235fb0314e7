/*
 * Whether simple mode is on for one platform; a toggle replaces that platform's entry.
 */
package dtv.mobile.state

import dtv.mobile.model.Platform
import kotlinx.serialization.Serializable

@Serializable
data class SimpleModeEntry(
    val platform: Platform,
    val enabled: Boolean,
)
