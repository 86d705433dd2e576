/*
 * Declares a single callback through which a scanned barcode's text is delivered.
 */
package net.sollero.enduscan.camera;

public interface BarcodeScanListener {
    void BarcodeScan(String Barcode);
}
