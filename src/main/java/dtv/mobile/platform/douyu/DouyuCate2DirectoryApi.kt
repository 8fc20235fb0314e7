/*
 * Requests one page of a second-level category's mixed directory list from Douyu and decodes the
 * response body into DouyuMixListV1Response.
 */
package dtv.mobile.platform.douyu

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.URLBuilder

class DouyuCate2DirectoryApi(
    private val client: HttpClient
) {
    suspend fun fetchMixListV1(cate2Id: String, page: Int, limit: Int): DouyuMixListV1Response {
        // The path joins 2_ with the id, and the page is clamped to at least 1, so page 0 or -5
        // requests page 1.
        val urlBuilder = URLBuilder("https://www.douyu.com/gapi/rkc/directory/mixListV1/2_$cate2Id/${page.coerceAtLeast(1)}")
        urlBuilder.parameters.append("limit", limit.toString())
        return client.get(urlBuilder.buildString()).body()
    }
}
