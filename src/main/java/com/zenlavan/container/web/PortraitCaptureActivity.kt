/*
 * Tunes the scanner only after the base CaptureActivity's onCreate has set up its layout, because
 * the DecoratedBarcodeView lookup depends on it. The !! throws if that layout has no
 * zxing_barcode_scanner view.
 */
package com.zenlavan.container.web

import android.os.Bundle
import com.google.zxing.client.android.R
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** 竖屏扫码页，开启自动对焦、连续对焦与测光。 */
class PortraitCaptureActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)!!
            .cameraSettings
            .apply {
                isAutoFocusEnabled = true
                isContinuousFocusEnabled = true
                isMeteringEnabled = true
            }
    }
}
