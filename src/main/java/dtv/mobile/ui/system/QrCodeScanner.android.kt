/*
 * Returns a function that starts a QR scan, asking for camera permission first if it is missing.
 * The result, trimmed, or null, goes to onResult. Two activity-result launchers are chained: the
 * permission callback starts the scan only if the request came from this launcher and was granted.
 * pendingAfterPermission is the state the two share. rememberUpdatedState makes every callback
 * reach the newest onResult.
 */
package dtv.mobile.ui.system

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

@Composable
actual fun rememberQrCodeScanLauncher(onResult: (String?) -> Unit): () -> Unit {
    val context = LocalContext.current
    val latestOnResult = rememberUpdatedState(onResult)
    // Set while a camera permission request started by the launcher is pending.
    val pendingAfterPermission = remember { mutableStateOf(false) }
    val scanLauncher =
        rememberLauncherForActivityResult(ScanContract()) { result ->
            val value = result.contents?.trim()?.takeIf { it.isNotBlank() }
            latestOnResult.value(value)
    }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val shouldScan = pendingAfterPermission.value && granted
            pendingAfterPermission.value = false
            if (shouldScan) {
                scanLauncher.launch(newScanOptions())
            } else {
                latestOnResult.value(null)
            }
    }

    return {
        if (context.canUseCamera()) {
            scanLauncher.launch(newScanOptions())
        } else {
            pendingAfterPermission.value = true
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}

/**
 * Limits scanning to QR codes, turns off the beep, and locks orientation in
 * PortraitCaptureActivity.
 */
private fun newScanOptions(): ScanOptions =
    ScanOptions()
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setBeepEnabled(false)
        .setCaptureActivity(PortraitCaptureActivity::class.java)
        .setOrientationLocked(true)

private fun Context.canUseCamera(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
