/*
 * Serializable holder for three optional values; each stays null when missing from decoded input.
 */
package dtv.mobile.platform.douyu

import kotlinx.serialization.Serializable

@Serializable
internal data class DouyuRateItem(
    val name: String? = null,
    val rate: Int? = null,
    val bit: Int? = null,
)
