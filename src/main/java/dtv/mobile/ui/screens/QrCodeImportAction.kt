package dtv.mobile.ui.screens

import androidx.compose.runtime.MutableState
import dtv.mobile.state.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the captured states, scope and app state so each String passed in reaches
 * importFromQrCode along with them.
 */
internal class QrCodeImportAction(
    private val importBusy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val importError: MutableState<String>,
    private val importResult: MutableState<String>,
    private val qrError: MutableState<String>,
    private val appState: AppState,
) : Function1<String, Any?> {
  public override fun invoke(value: String): Any? =
      importFromQrCode(importBusy, scope, importError, importResult, qrError, appState, value)
}
