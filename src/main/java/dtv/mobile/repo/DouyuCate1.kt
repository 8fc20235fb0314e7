package dtv.mobile.repo

// Data models
data class DouyuCate1(
    val id: String,
    val name: String,
    val cate2List: List<DouyuCate2>
)
