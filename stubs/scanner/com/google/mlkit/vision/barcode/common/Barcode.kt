// Stand-in for Play services' scanned code (see GmsBarcodeScanning): the code's text.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
