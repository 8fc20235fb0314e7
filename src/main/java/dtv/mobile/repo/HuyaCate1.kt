package dtv.mobile.repo

// Types for Huya
data class HuyaCate1(
    val name: String,
    val cate2List: List<HuyaCate2>,
)
