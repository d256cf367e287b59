// Stand-in for the device's PDF engine, which a phone's system supplies and Robolectric lacks (its
// PdfDocument has no native side, so startPage fails with "document is closed!"). Not part of the
// app: robolectric.properties registers it as a shadow for the tests and the start command. Each
// page is drawn onto a bitmap of the page size; writeTo puts every finished page's bitmap into a
// minimal PDF 1.4 file as a full-page RGB image. Under the NATIVE graphics mode the bitmap holds
// what was drawn; under the legacy mode it stays blank.
package pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.Deflater
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val finished = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: PdfDocument.Page? = null
    private var currentBitmap: Bitmap? = null
    private var closed = false

    // Skips the native document that the real constructor creates.
    @Implementation
    fun __constructor__() {}

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        val content = pageInfo.contentRect
        canvas.clipRect(content)
        canvas.translate(content.left.toFloat(), content.top.toFloat())
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, pageInfo)
        current = page
        currentBitmap = bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page?) {
        check(!closed) { "document is closed!" }
        requireNotNull(page) { "page cannot be null" }
        require(page === current) { "invalid page" }
        finished += page.info to currentBitmap!!
        // What Page.finish() does, minus freeing the canvas: the page then reports itself finished.
        PdfDocument.Page::class.java.getDeclaredField("mCanvas").apply { isAccessible = true }.set(page, null)
        current = null
        currentBitmap = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = finished.map { it.first }

    @Implementation
    fun close() {
        closed = true
        current = null
        currentBitmap = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun text(s: String) = pdf.write(s.toByteArray(Charsets.ISO_8859_1))
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            text("${offsets.size} 0 obj\n$body\n")
            if (stream != null) { text("stream\n"); pdf.write(stream); text("\nendstream\n") }
            text("endobj\n")
        }
        text("%PDF-1.4\n%\u00E2\u00E3\u00CF\u00D3\n")
        // Objects 1 and 2 are the catalog and the page tree; each page then takes three objects.
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        val kids = finished.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }
        obj("<< /Type /Pages /Kids [$kids] /Count ${finished.size} >>")
        finished.forEachIndexed { index, (info, bitmap) ->
            val first = 3 + 3 * index
            val (w, h) = info.pageWidth to info.pageHeight
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${first + 2} 0 R >> >> /Contents ${first + 1} 0 R >>")
            val draw = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray(Charsets.ISO_8859_1)
            obj("<< /Length ${draw.size} >>", draw)
            val image = deflate(rgb(bitmap))
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${image.size} >>", image)
        }
        val xref = pdf.size()
        text("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { text("${it.toString().padStart(10, '0')} 00000 n \n") }
        text("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(out)
    }

    // The bitmap's pixels as RGB bytes, top row first, as a PDF image expects.
    private fun rgb(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArray(pixels.size * 3)
        pixels.forEachIndexed { i, p ->
            bytes[3 * i] = (p shr 16).toByte(); bytes[3 * i + 1] = (p shr 8).toByte(); bytes[3 * i + 2] = p.toByte()
        }
        return bytes
    }

    private fun deflate(raw: ByteArray): ByteArray {
        val deflater = Deflater().apply { setInput(raw); finish() }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        return out.toByteArray()
    }
}
