/*
 * Holds one optional CDN name, decoded through kotlinx.serialization.
 */
package dtv.mobile.platform.douyu

import kotlinx.serialization.Serializable

/**
 * A missing cdn key decodes to null because of the default.
 */
@Serializable
data class DouyuCdnItem(
    val cdn: String? = null
)
