/*
 * Robolectric tests of the export screen. setUp opens the screen through the options menu and
 * waits until both reports are written under filesDir/Generated. Each test then taps an export
 * button and answers the document picker with a result and a Uri. It checks the bytes copied into
 * the stream the shadow ContentResolver gives for that Uri, and the snackbar text.
 */
package app.info.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import app.util.PreferenceStore
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.passLicenceCheck
import com.welteza.deviceinfo.activities.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

/** Export report (jobs.md item 10): MainActivity -> menu -> Export. */
@RunWith(RobolectricTestRunner::class)
class ExportFragmentTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * A getter, so each use builds the path from the current test's filesDir.
     */
    private val generated get() = File(ctx.filesDir, "Generated")

    @Before
    fun setUp() {
        passLicenceCheck(ctx)
        // FileProvider keeps each authority's roots in a static map, but every test gets a new filesDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The report writes the manufacturer as given ("acme") and capitalises it in the device
        // name ("Acme Phone X").
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("Phone X")
        PreferenceStore.writeStringPref(ctx, "GPU_RENDERER", "Test Renderer")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The click goes through onOptionsItemSelected, which calls openScreen with
        // DeviceInfoExportFragment.
        shadowOf(activity).clickMenuItem(R.id.menu_export)
        // Wait until generateReports has written both files and enabled the buttons.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.findViewById<View>(R.id.exportDataTXT_Button)?.isEnabled == true) return
            Thread.sleep(20)
        }
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.mainActivityFragment)
    /**
     * Null when no snackbar has been shown, which the cancelled-pick test relies on.
     */
    private fun snackbar() = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Taps an export button and answers the document picker with [result]; returns the picker intent. */
    private fun export(button: Int, result: Int, picked: Uri): Intent {
        activity.findViewById<View>(button).performClick()
        // Takes the picker request the fragment started, and receiveResult sends the answer back
        // through the activity.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, result, Intent().setData(picked))
        shadowOf(Looper.getMainLooper()).idle()
        return request.intent
    }

    @Test
    fun buildsReportsAndCopiesTheChosenTxtIntoThePickedDocument() {
        assertEquals("Device Information generated. Tap any one of the export buttons below.",
            activity.findViewById<TextView>(R.id.deviceexport_tv_headerTV).text.toString())
        val txt = File(generated, "GeneratedTXT.txt").readText()
        val lines = txt.lines()
        assertEquals("Device Info Report", lines[0])
        assertEquals(listOf("Device Info", "Device Model : Phone X", "Device Manufacturer : acme"), lines.subList(4, 7))
        assertTrue(lines.contains("Device Name : Acme Phone X"))
        assertTrue(lines.contains("GPU Renderer : Test Renderer"))
        assertTrue(txt.endsWith("\n\n\n * End of report *"))

        // The user picks a document on the external storage; the picked file is one the test made.
        val picked = File(ctx.cacheDir, "picked.txt").apply { writeText("") }
        val docUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:Documents/report.txt")
        // Anything written through the resolver to docUri goes into the picked file.
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(docUri) { picked.outputStream() }
        val request = export(R.id.exportDataTXT_Button, Activity.RESULT_OK, docUri)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("Device Info Report.txt", request.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(txt, picked.readText())
        // The snackbar location comes from the document id: "primary:Documents/report.txt" becomes
        // "Internal Storage/Documents/report.txt".
        assertEquals("Exported the text report at Internal Storage/Documents/report.txt.", snackbar())
    }

    @Test
    fun pdfExportCopiesTheGeneratedPdfNotTheTxt() {
        // Robolectric has no PdfDocument natives, so here the PDF stays as created: empty.
        val pdf = File(generated, "GeneratedPDF.pdf")
        assertTrue(pdf.exists())

        // A document picked in Downloads that already held text.
        val picked = File(ctx.cacheDir, "picked.pdf").apply { writeText("old") }
        val docUri = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(docUri) { picked.outputStream() }
        val request = export(R.id.exportDataPDF_Button, Activity.RESULT_OK, docUri)
        assertEquals("Device Info Report PDF.pdf", request.getStringExtra(Intent.EXTRA_TITLE))
        // The picked file held "old", so matching the empty PDF shows the copy replaced its
        // contents rather than adding to them.
        assertArrayEquals(pdf.readBytes(), picked.readBytes())
        // For a document under the downloads authority, the location is given only as "Downloads".
        assertEquals("Exported the PDF report at Downloads.", snackbar())
    }

    @Test
    fun cancelledPickWritesNothingAndBackReturnsToDeviceInfo() {
        val picked = File(ctx.cacheDir, "untouched.txt").apply { writeText("mine") }
        // No output stream is registered for this Uri, so any write on a cancelled result would
        // have to go through the file itself.
        export(R.id.exportDataTXT_Button, Activity.RESULT_CANCELED, Uri.fromFile(picked))
        assertEquals("mine", picked.readText())
        assertNull(snackbar())

        // The screen's own back button returns to DeviceInfoFragment.
        activity.findViewById<View>(R.id.exportData_Back_Button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen() is DeviceInfoFragment)
    }
}
