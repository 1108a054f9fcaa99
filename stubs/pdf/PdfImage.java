// Stand-in for the iText Image the export code was written for: hands on to OpenPDF's com.lowagie.text.Image.
package pdf;

import com.lowagie.text.Image;

import java.io.IOException;

public final class PdfImage {
    public final Image image;

    private PdfImage(Image image) { this.image = image; }

    public static PdfImage fromBytes(byte[] bytes) throws IOException {
        try {
            return new PdfImage(Image.getInstance(bytes));
        } catch (com.lowagie.text.BadElementException e) {
            throw new IOException(e);
        }
    }

    public float width() { return image.getWidth(); }

    public void scalePercent(float percent) { image.scalePercent(percent); }

    public int getAlignment() { return image.getAlignment(); }

    public void setAlignment(int alignment) { image.setAlignment(alignment); }
}
