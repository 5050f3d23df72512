/*
 * Runs IImageConverter jobs end to end against the real gm, pdftk and gs tools, so these must be
 * on the path. Each input is built on the fly in a per-test temporary folder from white pages of
 * distinct sizes. Page order and selection are then checked by reading each output page's size
 * back. The shared compress converter runs most jobs and reads counts and sizes back. The helpers
 * create images, resolve paths in the folder, list page sizes and build PdfBean trees for the
 * merge and bookmark jobs.
 */
package com.lanmeza.image.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmeza.image.converter.pdf.bean.PdfBean;
import com.lanmeza.util.RuntimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The conversion jobs as a caller runs them, against the real gm, pdftk and gs. Pages are told
 * apart by their sizes.
 */
public class ImageConverterTest {

    /**
     * A fresh folder per test, removed afterwards, so the same file names can be reused across
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Also used to read sizes back in the factory test, so all measurements go through one
     * converter.
     */
    private final IImageConverter converter = ImageConverterFactory.getInstance().getCompressConverter();

    /** Writes one white page of each size ("WxH") with GraphicsMagick. */
    private File image(String name, String... sizes) {
        File file = new File(tmp.getRoot(), name);
        // Creates parent folders so names such as "scans/a.tif" work.
        file.getParentFile().mkdirs();
        // For sizes "300x200" and "200x100" the command becomes "gm convert -size 300x200 xc:white
        // -size 200x100 xc:white FILE". Each size adds one page, and the output format follows
        // FILE's extension.
        List<String> command = new ArrayList<String>(Arrays.asList("gm", "convert"));
        for (String size : sizes) {
            command.addAll(Arrays.asList("-size", size, "xc:white"));
        }
        command.add(file.getAbsolutePath());
        RuntimeUtil.executeCommand(command.toArray(new String[0]));
        return file;
    }

    private File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    /**
     * Pages are numbered from 1 up to pageCount inclusive, as getPageSizeUsingGM takes them.
     */
    private List<String> sizes(File file, int pageCount) {
        List<String> sizes = new ArrayList<String>();
        for (int page = 1; page <= pageCount; page++) {
            sizes.add(converter.getPageSizeUsingGM(file, page));
        }
        return sizes;
    }

    /**
     * indexName becomes the bookmark title and order sets placement, as createBookmarkedPDF below
     * shows.
     */
    private PdfBean bean(String indexName, int order, File pdf, int pageCount) {
        PdfBean bean = new PdfBean();
        bean.setIndexName(indexName);
        bean.setOrder(order);
        bean.setPdfFile(pdf);
        bean.setPageCount(pageCount);
        return bean;
    }

    @Test
    public void convertAndCombineImgFile() throws Exception {
        image("scans/a.tif", "300x200");
        image("scans/b.png", "200x100");
        File pdf = file("out/scans.pdf");
        // The whole "scans" folder is combined, so the TIFF and the PNG give a two-page PDF.
        assertTrue(converter.convertAndCombineImgFile(file("scans"), pdf, false, false, 0));
        assertEquals(2, converter.getPageCountUsingPDFBox(pdf));

        File tif = image("multi.tif", "300x200", "300x200", "300x200", "200x100", "100x50");
        File chunked = file("bw/name.tif");
        // The five pages split into chunks of two named name1 to name3 with 2, 2 and 1 pages. The
        // folder listing shows that no "name.tif" is left beside them.
        assertTrue(converter.convertAndCombineImgFile(tif, chunked, false, true, 2));
        String[] left = chunked.getParentFile().list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("name1.tif", "name2.tif", "name3.tif"), Arrays.asList(left));
        assertEquals(2, converter.getPageCount(file("bw/name1.tif")));
        // The second chunk holds pages 3 and 4, the last 300x200 and the 200x100.
        assertEquals(Arrays.asList("300x200", "200x100"), sizes(file("bw/name2.tif"), 2));
        assertEquals(1, converter.getPageCount(file("bw/name3.tif")));

        File copy = file("colour/copy.tif");
        assertTrue(converter.convertAndCombineImgFile(tif, copy, true, false, 0));
        // Colour TIFF to TIFF with no chunking gives a byte-identical copy of the source.
        assertTrue(FileUtils.contentEquals(tif, copy));
    }

    @Test
    public void factoryConvertersWriteTheirDensity() throws Exception {
        File tif = image("page.tif", "300x200");
        ImageConverterFactory factory = ImageConverterFactory.getInstance();
        // 200 dpi in and out for the compress converter; the exporter writes PDFs at 72 dpi.
        assertTrue(factory.getCompressConverter().convertAndCombineImgFile(tif, file("compress.pdf"), false, false, 0));
        // 300x200 pixels read at 200 dpi is 1.5x1 inches, and at 72 points per inch that is 108x72
        // points. The other two converters keep 300x200.
        assertEquals("108x72", converter.getPageSizeUsingGM(file("compress.pdf"), 1));
        assertTrue(factory.getExporterConverter().convertAndCombineImgFile(tif, file("exporter.pdf"), false, false, 0));
        assertEquals("300x200", converter.getPageSizeUsingGM(file("exporter.pdf"), 1));
        assertTrue(factory.getNoParamsConverter().convertAndCombineImgFile(tif, file("plain.pdf"), false, false, 0));
        assertEquals("300x200", converter.getPageSizeUsingGM(file("plain.pdf"), 1));
    }

    @Test
    public void splitIntoPageLimitChunks() {
        File tif = image("multi.tif", "300x200", "300x200", "200x100");
        // The page count 3 is passed in; with a limit of 2 that gives multi1 with pages 1 and 2,
        // multi2 with page 3, and no third chunk.
        assertTrue(converter.splitImageIntoPageLimitChunks(tif, 3, false, 2));
        assertEquals(2, converter.getPageCount(file("multi1.tif")));
        assertEquals("200x100", converter.getPageSizeUsingGM(file("multi2.tif"), 1));
        assertFalse(file("multi3.tif").exists());

        File pdf = image("doc.pdf", "300x200", "300x200", "300x200", "200x100");
        // Four pages at a limit of 3 give a three-page doc1 and a one-page doc2 holding the
        // 200x100 page.
        assertTrue(converter.splitImageIntoPageLimitChunksUsingPdfTk(pdf, 4, 3));
        assertEquals(3, PDFtkHelper.getPageCountUsingPdfTk(file("doc1.pdf")));
        assertEquals(Collections.singletonList("200x100"), sizes(file("doc2.pdf"), 1));
        assertFalse(file("doc3.pdf").exists());
    }

    @Test
    public void extractPages() {
        File tif = image("multi.tif", "300x200", "200x100", "100x50", "50x40");
        // "2-3" keeps pages 2 and 3 in order, while the list (4, 1) keeps the order given.
        assertTrue(converter.extractPagesFromImage(tif, file("range.tif"), false, "2-3"));
        assertEquals(Arrays.asList("200x100", "100x50"), sizes(file("range.tif"), 2));
        assertTrue(converter.extractPagesFromImage(tif, file("list.tif"), false, Arrays.asList(4, 1)));
        assertEquals(Arrays.asList("50x40", "300x200"), sizes(file("list.tif"), 2));

        File pdf = image("doc.pdf", "300x200", "200x100", "100x50");
        // PDFtk honours a descending range, so "3-2" writes page 3 first.
        assertTrue(converter.extractPagesFromImageUsingPdfTk(pdf, file("range.pdf"), "3-2"));
        assertEquals(Arrays.asList("100x50", "200x100"), sizes(file("range.pdf"), 2));
        assertTrue(converter.extractPagesFromImageUsingPdfTk(pdf, file("list.pdf"), Arrays.asList(1, 3)));
        assertEquals(Arrays.asList("300x200", "100x50"), sizes(file("list.pdf"), 2));
    }

    @Test
    public void extractPagePastPageCountIsRefused() {
        File tif = image("multi.tif", "300x200", "200x100");
        try {
            // Page 3 of a two-page file throws, and no partial output is left for either tool.
            converter.extractPagesFromImage(tif, file("bad.tif"), false, "1, 3");
            fail("page 3 of 2 was extracted with GraphicsMagick");
        } catch (RuntimeException expected) {
            assertFalse(file("bad.tif").exists());
        }

        File pdf = image("doc.pdf", "300x200", "200x100");
        try {
            converter.extractPagesFromImageUsingPdfTk(pdf, file("bad.pdf"), "1, 3");
            fail("page 3 of 2 was extracted with PDFtk");
        } catch (RuntimeException expected) {
            assertFalse(file("bad.pdf").exists());
        }
    }

    @Test
    public void extractAndRotate() {
        // Page 1 rotated by "90" turns 300x200 into 200x300. Page 3 at "0" keeps its size, and
        // page 2 is left out.
        List<PageInfoBean> pages = Arrays.asList(new PageInfoBean(1, "90"), new PageInfoBean(3, "0"));

        File tif = image("multi.tif", "300x200", "200x100", "100x50");
        assertTrue(converter.extractPagesFromImageAndRotateIfNeeded(tif, file("rotated.tif"), false, pages));
        assertEquals(Arrays.asList("200x300", "100x50"), sizes(file("rotated.tif"), 2));

        File pdf = image("doc.pdf", "300x200", "200x100", "100x50");
        assertTrue(converter.extractPagesFromImageAndRotateIfNeededUsingPdfTk(pdf, file("rotated.pdf"), pages));
        assertEquals(Arrays.asList("200x300", "100x50"), sizes(file("rotated.pdf"), 2));
    }

    @Test
    public void countPages() throws Exception {
        assertEquals(3, converter.getPageCount(image("multi.tif", "300x200", "300x200", "300x200")));
        assertEquals(1, converter.getPageCount(image("one.tif", "300x200")));
        File pdf = image("doc.pdf", "300x200", "300x200");
        assertEquals(2, converter.getPageCountUsingPDFBox(pdf));
        assertEquals(2, PDFtkHelper.getPageCountUsingPdfTk(pdf));

        // A text file named .pdf makes all three counters return COUNT_FAILED instead of throwing.
        File text = file("text.pdf");
        FileUtils.writeStringToFile(text, "not an image", "UTF-8");
        assertEquals(IImageConverter.COUNT_FAILED, converter.getPageCount(text));
        assertEquals(IImageConverter.COUNT_FAILED, converter.getPageCountUsingPDFBox(text));
        assertEquals(IImageConverter.COUNT_FAILED, PDFtkHelper.getPageCountUsingPdfTk(text));
    }

    @Test
    public void mergeWithGraphicsMagick() {
        File a = image("a.tif", "300x200", "200x100");
        File b = image("b.tif", "100x50");
        // Merge order is the list order, so b's single page comes before a's two.
        assertTrue(converter.mergeFiles(Arrays.asList(b.getPath(), a.getPath()), file("merged.tif").getPath(), false));
        assertEquals(Arrays.asList("100x50", "300x200", "200x100"), sizes(file("merged.tif"), 3));

        // The child bean's page joins its parent's two, giving three pages.
        PdfBean parent = bean("a", 1, a, 2);
        parent.setSubPdfBeans(Collections.singletonList(bean("b", 1, b, 1)));
        assertTrue(converter.mergeFileFromPdfBeans(Collections.singletonList(parent), file("beans.tif").getPath(), true));
        assertEquals(3, converter.getPageCount(file("beans.tif")));

        // A bean without a file makes the merge return false and write nothing.
        assertFalse(converter.mergeFileFromPdfBeans(Collections.singletonList(bean("none", 1, null, 0)),
                file("none.tif").getPath(), true));
        assertFalse(file("none.tif").exists());
    }

    @Test
    public void mergeWithPdfTk() {
        File a = image("in/one/a.pdf", "300x200", "300x200");
        File b = image("in/two/b.pdf", "200x100");
        File c = image("in/two/c.pdf", "100x50");

        // pdftk merges in list order too: c, then a's two pages.
        assertTrue(converter.mergePdfFilesUsingPdfTk(Arrays.asList(c.getPath(), a.getPath()), file("paths.pdf").getPath()));
        assertEquals(Arrays.asList("100x50", "300x200", "300x200"), sizes(file("paths.pdf"), 3));

        assertTrue(converter.mergePdfFilesFromPdfBeansUsingPdfTk(Arrays.asList(bean("b", 1, b, 1), bean("a", 2, a, 2)),
                file("beans.pdf").getPath()));
        assertEquals(Arrays.asList("200x100", "300x200", "300x200"), sizes(file("beans.pdf"), 3));

        File folders = file("out/folders.pdf");
        // With a limit of 3, the four pages from both folders go to folders1 (a's two pages and b)
        // and folders2 (c). The named folders.pdf itself is never written.
        assertTrue(converter.mergePdfFilesUsingPdfTk(Arrays.asList(file("in/one"), file("in/two")), folders, true, 3));
        assertFalse(folders.exists());
        assertEquals(Arrays.asList("300x200", "300x200", "200x100"), sizes(file("out/folders1.pdf"), 3));
        assertEquals(Collections.singletonList("100x50"), sizes(file("out/folders2.pdf"), 1));
    }

    @Test
    public void createBookmarkedPdf() throws Exception {
        File second = image("second.pdf", "100x50");
        File first = image("first.pdf", "300x200", "300x200");
        File child = image("child.pdf", "200x100");

        // Pass 0 writes with createBookmarkedPDF; passes 1 and 2 use PDFtk with the flag true,
        // then false. All three must give the same pages and outline.
        for (int writer = 0; writer < 3; writer++) {
            PdfBean firstBean = bean("First", 1, first, 2);
            firstBean.setSubPdfBeans(new ArrayList<PdfBean>(Collections.singletonList(bean("Child", 1, child, 1))));
            // Second (order 2) is listed before First (order 1), yet First's pages come first, so
            // placement follows order rather than list position.
            List<PdfBean> beans = new ArrayList<PdfBean>(Arrays.asList(bean("Second", 2, second, 1), firstBean));
            File out = file("bookmarked" + writer + ".pdf");

            if (writer == 0) {
                assertTrue(converter.createBookmarkedPDF(beans, out.getPath()));
            } else {
                assertTrue(converter.createBookmarkedPDFUsingPdfTk(beans, out.getPath(), writer == 1));
            }

            // Closed in finally so the file is released even when an assertion fails.
            PDDocument document = PDDocument.load(out);
            try {
                List<?> pages = document.getDocumentCatalog().getAllPages();
                assertEquals(4, pages.size());
                PDOutlineItem top = document.getDocumentCatalog().getDocumentOutline().getFirstChild();
                assertEquals("First", top.getTitle());
                // First covers pages 0 and 1, its child's page follows at 2, and Second is last at
                // 3. Child is nested under First, and Second is its sibling with nothing after it.
                assertEquals(0, pages.indexOf(top.findDestinationPage(document)));
                assertEquals("Child", top.getFirstChild().getTitle());
                assertEquals(2, pages.indexOf(top.getFirstChild().findDestinationPage(document)));
                assertEquals("Second", top.getNextSibling().getTitle());
                assertEquals(3, pages.indexOf(top.getNextSibling().findDestinationPage(document)));
                assertEquals(null, top.getNextSibling().getNextSibling());
            } finally {
                document.close();
            }
        }
    }

    @Test
    public void ghostScriptPngAndFlatten() throws Exception {
        File pdf = image("doc.pdf", "300x200", "200x100");
        File png = file("first.png");
        // At 72 dpi each PDF point becomes one pixel, so the 300x200 first page gives a 300x200
        // PNG.
        assertTrue(converter.convertPdfToPngUsingGhostScript(pdf, png, 72));
        assertEquals("300x200", converter.getPageSizeUsingGM(png, 1));

        File flat = file("flat.pdf");
        converter.flattenPdf(pdf, flat);
        assertEquals(2, converter.getPageCountUsingPDFBox(flat));

        File text = file("text.pdf");
        FileUtils.writeStringToFile(text, "not a pdf", "UTF-8");
        // Input that is not a PDF is written to the output byte for byte.
        converter.flattenPdf(text, flat);
        assertTrue(FileUtils.contentEquals(text, flat));
    }

    @Test
    public void shutdownClosableConverterRunsNothingMore() {
        ClosableImageConverter closable = new ClosableImageConverter();
        File tif = image("a.tif", "300x200");
        assertTrue(closable.mergeFiles(Collections.singletonList(tif.getPath()), file("before.tif").getPath(), false));
        assertTrue(file("before.tif").exists());

        // After shutdown the converter runs nothing, so the second merge leaves no file; its
        // return value is not checked.
        closable.shutdown(true);
        closable.mergeFiles(Collections.singletonList(tif.getPath()), file("after.tif").getPath(), false);
        assertFalse(file("after.tif").exists());
    }
}
