/*
 * Uses the standard barcode capture screen with the laser line hidden; everything else is
 * inherited unchanged from CaptureActivity.
 */
package com.zalmevik.installer;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class PhoneScanActivity extends CaptureActivity {
    @Override
    public final DecoratedBarcodeView initializeContent() {
        DecoratedBarcodeView view = super.initializeContent();
        view.getViewFinder().setLaserVisibility(false);
        return view;
    }
}
