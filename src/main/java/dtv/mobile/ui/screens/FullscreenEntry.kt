package dtv.mobile.ui.screens

/**
 * Internal, so the player files of this module share it.
 */
internal enum class FullscreenEntry {
    None,
    Auto,
    Manual,
    ManualOff,
}
