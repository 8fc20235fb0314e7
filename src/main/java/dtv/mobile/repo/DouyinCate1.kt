package dtv.mobile.repo

// Types for Douyin
data class DouyinCate1(
    val name: String,
    val href: String? = null,
    val cate2List: List<DouyinCate2>
)
