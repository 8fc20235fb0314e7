/*
 * Serializable record of a subscribed partition whose platform may be absent.
 */
package dtv.mobile.state

import dtv.mobile.model.Platform
import kotlinx.serialization.Serializable

@Serializable
data class SubscribedPartition(
    val id: String,
    val name: String,
    val platform: Platform? = null,
)
