/*
 * Helper for the QR scanner's BarcodeView (ActivityDelegate kind 10): refresh restarts the view's
 * camera preview and decoding.
 */
package app.scanner

import com.journeyapps.barcodescanner.BarcodeView

object ScannerSupport {
    @JvmStatic
    fun refresh(view: BarcodeView) {
        view.pause()
        view.resume()
    }
}
