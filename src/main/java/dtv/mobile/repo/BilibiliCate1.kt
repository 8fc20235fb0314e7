package dtv.mobile.repo

// Types for Bilibili
data class BilibiliCate1(
    val parentAreaId: Int,
    val name: String,
    val href: String? = null,
    val cate2List: List<BilibiliCate2>
)
