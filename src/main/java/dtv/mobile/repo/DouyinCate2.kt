/*
 * Holds one second-level Douyin category, identified by its partition and partitionType strings.
 */
package dtv.mobile.repo

data class DouyinCate2(
    val partition: String,
    val partitionType: String,
    val name: String,
    val href: String? = null
)
