/*
 * Requests one page of a third-level category's mixed directory list from Douyu and decodes the
 * response body into DouyuMixListV1Response.
 */
package dtv.mobile.platform.douyu

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.URLBuilder

class DouyuCate3DirectoryApi(
    private val client: HttpClient
) {
    suspend fun fetchMixListV1(cate3Id: String, page: Int, limit: Int): DouyuMixListV1Response {
        // The path joins 3_ with the id, the page is clamped to at least 1, and limit is sent
        // unchanged as a query parameter.
        val urlBuilder = URLBuilder("https://www.douyu.com/gapi/rkc/directory/mixListV1/3_$cate3Id/${page.coerceAtLeast(1)}")
        urlBuilder.parameters.append("limit", limit.toString())
        return client.get(urlBuilder.buildString()).body()
    }
}
