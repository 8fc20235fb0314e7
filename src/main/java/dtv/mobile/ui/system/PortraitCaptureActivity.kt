/*
 * Empty CaptureActivity subclass that the QR scan options use as their capture screen.
 */
package dtv.mobile.ui.system

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
