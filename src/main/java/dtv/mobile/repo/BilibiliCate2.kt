/*
 * Holds one second-level Bilibili category, linked to its parent through parentAreaId.
 */
package dtv.mobile.repo

data class BilibiliCate2(
    val areaId: Int,
    val parentAreaId: Int,
    val name: String,
    val href: String? = null
)
