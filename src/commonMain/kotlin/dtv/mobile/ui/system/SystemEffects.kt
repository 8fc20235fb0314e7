package dtv.mobile.ui.system

import androidx.compose.runtime.Composable

/** Hides the system bars in fullscreen and locks the orientation as asked; undone on leaving. */
@Composable
expect fun FullscreenEffect(fullscreen: Boolean, lockLandscape: Boolean, lockPortrait: Boolean)

/** Sends the system back gesture to onBack while enabled. */
@Composable
expect fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit)

/** Returns a launcher that scans a QR code and hands its text, or null, to onResult. */
@Composable
expect fun rememberQrCodeScanLauncher(onResult: (String?) -> Unit): () -> Unit

/** Makes the system bars transparent with icons that suit a dark or light theme. */
@Composable
expect fun SystemBarsEffect(dark: Boolean)
