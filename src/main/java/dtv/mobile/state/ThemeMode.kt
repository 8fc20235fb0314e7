/*
 * Theme choices whose exact names the preference store saves and parses.
 */
package dtv.mobile.state

enum class ThemeMode {
    System,
    Light,
    Dark,
}
