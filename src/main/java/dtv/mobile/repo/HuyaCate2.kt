package dtv.mobile.repo

/**
 * Entry of HuyaCate1.cate2List; gid is the id the live list is fetched by.
 */
data class HuyaCate2(
    val gid: String,
    val name: String,
)
