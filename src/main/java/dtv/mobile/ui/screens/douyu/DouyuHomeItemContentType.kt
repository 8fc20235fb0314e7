package dtv.mobile.ui.screens.douyu

import dtv.mobile.repo.DouyuCate1

/** Maps a list index to the content type of the category at that position. */
class DouyuHomeItemContentType(
    private val contentType: (DouyuCate1) -> Any?,
    private val items: List<DouyuCate1>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items; a null content type is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
