package mx.com.belvera.app

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** Captura de QR con el diseño propio capture_qr. */
class QrCaptureActivity : CaptureActivity() {

    override fun initializeContent(): DecoratedBarcodeView {
        // Must run before findViewById. capture_qr needs a DecoratedBarcodeView with id
        // zxing_barcode_scanner.
        setContentView(R.layout.capture_qr)
        return findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)!!
    }
}
