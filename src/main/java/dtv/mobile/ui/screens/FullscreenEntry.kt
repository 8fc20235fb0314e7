package dtv.mobile.ui.screens

/**
 * Private at top level, so it is visible only inside this file.
 */
private enum class FullscreenEntry {
    None,
    Auto,
    Manual,
    ManualOff,
}
