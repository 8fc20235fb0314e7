package dtv.mobile.repo

/**
 * A third-level Douyu category, one chip under its DouyuCate2.
 */
data class DouyuCate3(
    val id: String,
    val name: String,
)
