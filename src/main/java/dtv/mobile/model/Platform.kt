package dtv.mobile.model

import kotlinx.serialization.Serializable

/**
 * The streaming platforms the app browses; stored by constant name, and title is what the UI shows.
 */
@Serializable
enum class Platform(val title: String) {
    Douyu("斗鱼"),
    Huya("虎牙"),
    Douyin("抖音"),
    Bilibili("哔哩哔哩"),
}
