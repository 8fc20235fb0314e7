/*
 * Names the screens AppState shows and keeps on its back stack.
 */
package dtv.mobile.state

enum class Screen {
    Home,
    Platform,
    Player,
    Search,
    Sync,
}
