/*
 * Stand-in for the platform's JSON server, for tests and manual runs (see StubServer): writes the
 * report PDF with Apache PDFBox.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** Plain text lines on A4 pages, a new page when one is full. */
final class PdfReport {

    private static final float MARGIN = 50, LEADING = 15;

    private PdfReport() {
    }

    static byte[] write(List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDPageContentStream content = null;
            float y = 0;
            for (String line : lines) {
                if (content == null || y < MARGIN) {
                    if (content != null) {
                        content.endText();
                        content.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    content.beginText();
                    content.setFont(font, 11);
                    content.setLeading(LEADING);
                    y = page.getMediaBox().getHeight() - MARGIN;
                    content.newLineAtOffset(MARGIN, y);
                }
                // Helvetica holds Latin-1 only.
                content.showText(line.replaceAll("[^\\x20-\\xFF]", "?"));
                content.newLine();
                y -= LEADING;
            }
            if (content != null) {
                content.endText();
                content.close();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
