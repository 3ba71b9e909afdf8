// Stands in for Google Play services' code scanner (GmsBarcodeScanning), which this machine
// lacks along with a camera: the scanner reads ShadowCodeScanner.next, the code in front of the
// camera; with none there, the scan fails with an MlKitException as the real scanner's does when
// nothing is scanned.
package com.selmevan.phone.stubs

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GmsBarcodeScanning::class)
class ShadowCodeScanner {

    /** A QR code holding the text `raw`. */
    private class Qr(private val raw: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getRawValue() = raw
        override fun getDisplayValue() = raw
        override fun getRawBytes() = raw.toByteArray()
        override fun getBoundingBox(): Rect? = null
        override fun getCornerPoints(): Array<Point>? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
    }

    private object Scanner : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> = next?.let { Tasks.forResult(Barcode(Qr(it))) }
            ?: Tasks.forException(MlKitException("Scanning cancelled: no code in front of the camera.",
                MlKitException.CODE_SCANNER_CANCELLED))
        override fun getOptionalFeatures(): Array<Feature> = arrayOf()
    }

    companion object {
        /** The code in front of the camera (its raw text), or null for none. */
        @JvmStatic var next: String? = null

        @JvmStatic @Implementation
        fun getClient(ctx: Context): GmsBarcodeScanner = Scanner

        @JvmStatic @Implementation
        fun getClient(ctx: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = Scanner

        @JvmStatic @Resetter
        fun reset() { next = null }
    }
}
