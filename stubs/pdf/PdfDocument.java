// Stand-in for the iText Document the export code was written for: hands on to OpenPDF's com.lowagie.text.Document (A4).
package pdf;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;

import java.io.IOException;

public final class PdfDocument {
    public final Document document = new Document(PageSize.A4);

    public void open() { document.open(); }

    public void add(PdfImage image) throws IOException {
        try {
            document.add(image.image);
        } catch (com.lowagie.text.DocumentException e) {
            throw new IOException(e);
        }
    }

    public void close() { document.close(); }

    public Size getPageSize() { return new Size(document.getPageSize().getWidth()); }

    public float getLeftMargin() { return document.leftMargin(); }

    /** The page size as the caller reads it: width() in points. */
    public static final class Size {
        private final float width;

        Size(float width) { this.width = width; }

        public float width() { return width; }
    }
}
