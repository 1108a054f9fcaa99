// Stand-in for the iText PdfWriter the export code was written for: hands on to OpenPDF's PdfWriter.
package pdfio;

import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;

import pdf.PdfDocument;

public final class PdfOutput {
    public static PdfWriter attach(PdfDocument document, OutputStream out) { return PdfWriter.getInstance(document.document, out); }
}
