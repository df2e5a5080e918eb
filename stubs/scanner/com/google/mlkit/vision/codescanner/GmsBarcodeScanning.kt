// Stand-in for Google Play services' code scanner, which runs only inside Play services on a
// phone. It "sees" the text in the system property codescanner.shows (the start's `show`
// command sets it): a scan answers with that text, and is cancelled when there is none.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

object GmsBarcodeScanning {
    fun getClient(context: Context): GmsBarcodeScanner = GmsBarcodeScanner()
}

class GmsBarcodeScanner {
    fun startScan(): Task<Barcode> {
        val shown = System.getProperty("codescanner.shows") ?: return Tasks.forCanceled()
        return Tasks.forResult(Barcode(shown))
    }
}
