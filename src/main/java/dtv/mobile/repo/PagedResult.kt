package dtv.mobile.repo

/**
 * One page of a list; an empty page means the list has ended.
 */
data class PagedResult<T>(
    val items: List<T>,
)
