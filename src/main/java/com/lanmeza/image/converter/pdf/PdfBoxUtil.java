/*
 * Writes a copy of a PDF with a new bookmark outline, and counts PDF pages, using PDFBox. A caller
 * builds a tree of PdfBookmark objects and passes it to writeBookmarkToFile or
 * addPdfBookmarksToExportFile. These load the source, replace its outline through the recursive
 * addPdfBookmarksToOutline, open the first two levels with expandBookmark and save the result.
 * Page counting goes through loadDocument, which retries with a second parser, and reports failure
 * as a sentinel count instead of throwing. Documents are released through closeQuietly.
 */
package com.lanmeza.image.converter.pdf;

import com.lanmeza.image.converter.IImageConverter;
import com.lanmeza.image.converter.ImageConversionHelper;
import com.lanmeza.image.converter.pdf.bean.PdfBean;
import com.lanmeza.image.converter.pdf.bean.PdfBookmark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.exceptions.WrappedIOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class PdfBoxUtil {
    protected static final Log log = LogFactory.getLog(PdfBoxUtil.class);

    /**
     * Turns the path into a File, hands all the work to addPdfBookmarksToExportFile and returns
     * that same File; load or save exceptions propagate unchanged.
     */
    public static File writeBookmarkToFile(List<PdfBookmark> pdfBookmarks,
                                           File inputFile, String outputFilePath)
            throws Exception {
        File outputFile = new File(outputFilePath);
        addPdfBookmarksToExportFile(pdfBookmarks, inputFile, outputFile);

        return outputFile;
    }

    /**
     * Order matters: the new outline is attached to the catalog before items are added and
     * expanded, and saving comes last. Any existing outline in the input is replaced, not merged,
     * and FileOutputStream creates or overwrites the output file. Both document and stream are
     * closed in finally even on failure, and the info log is reached only when saving succeeded.
     */
    public static void addPdfBookmarksToExportFile(List<PdfBookmark> pdfBookmarks,
                                                   File inputFile, File outputFile)
            throws Exception {
        long start = System.currentTimeMillis();
        PDDocument document = null;
        OutputStream outputStream = null;

        try {
            //读取PDF文件 inputFile ，以添加书签
            document = PDDocument.load(inputFile);
            // With this flag PDFBox saves the document without its encryption, so the copy carries
            // no permission settings.
            document.setAllSecurityToBeRemoved(true);
            //设置文档的文档目录的PageMode对象  UseOutlines :文档打开时显示打开文档大纲面板
            document.getDocumentCatalog().setPageMode("UseOutlines");

            //创建一个PDF文件大纲编辑类
            PDDocumentOutline outline = new PDDocumentOutline();
            //设置PDF的大纲目录
            document.getDocumentCatalog().setDocumentOutline(outline);
            //给大纲目录添加信息 参数1 PDF大纲索引  参数2:PDF需设置大纲的节点列表  参数3:PDF大纲的父级  null为顶级目录
            addPdfBookmarksToOutline(outline, pdfBookmarks, null);
            //遍历大纲，展开二级标题
            expandBookmark(outline);
            outline.openNode();

            //创建一个输出流
            outputStream = new FileOutputStream(outputFile);
            //文件输出流保存PDF
            document.save(outputStream);

        } finally {
            //关闭PDF文档
            closeQuietly(document);
            //关闭PDF文件输出流
            IOUtils.closeQuietly(outputStream);
        }

        if (log.isInfoEnabled()) {
            log.info(String.format("Added bookmarks to PDF file [%s] successfully. Time spent is %s",
                    outputFile, ImageConversionHelper
                            .getSpentTime(start)));
        }
    }

    /**
     * Depth-first: each bookmark becomes an item appended to the outline root when parent is null,
     * or under parent otherwise, so list order becomes sibling order and nesting of any depth is
     * reproduced.
     */
    private static void addPdfBookmarksToOutline(
            PDDocumentOutline outline, List<PdfBookmark> pdfBookmarks,
            PDOutlineItem parent)
            throws Exception {
        for (PdfBookmark pdfBookmark : pdfBookmarks) {
            //创建一个大纲对象类
            PDOutlineItem pdfOutlineItem = new PDOutlineItem();
            //如果父节点为空，则为一级目录
            if (parent == null) {
                //给大纲对象添加子节点
                outline.appendChild(pdfOutlineItem);
            } else {
                //如果父节点不为空，则为二级目录
                //给大纲对象添加子节点
                parent.appendChild(pdfOutlineItem);
            }

            //设置子节点的 Destination
            PDPageFitWidthDestination dest = new PDPageFitWidthDestination();
            // The offset is unboxed here, so every bookmark in the tree needs a non-null offset or
            // this throws NullPointerException; it becomes the page number of a fit-width
            // destination.
            dest.setPageNumber(pdfBookmark.getOffset());
            pdfOutlineItem.setDestination(dest);

            pdfOutlineItem.setTitle(pdfBookmark.getTitle());

            //添加二级书签
            List<PdfBookmark> subBookmarks = pdfBookmark.getSubBookmarks();
            // A null or empty sub-list ends the recursion for this branch.
            if (subBookmarks != null && !subBookmarks.isEmpty()) {
                //二级书签的父节点为一级目录
                addPdfBookmarksToOutline(outline, subBookmarks, pdfOutlineItem);
            }
        }

    }

    /**
     * The heading takes an offset only while it has none. Example: heading unset, child A set to
     * 5, then child B set to 9; the heading ends at 5. A null heading is skipped.
     */
    public static void setPdfBookmarkOffset(int offset, PdfBookmark pdfBookmark) {
        //如果一级书签没有设置offset，则使用当前书签的offset。
        pdfBookmark.setOffset(offset);
        PdfBookmark headingBookmark = pdfBookmark.getHeadingBookmark();
        if (headingBookmark != null && headingBookmark.getOffset() == null) {
            headingBookmark.setOffset(offset);
        }
    }

    /**
     * 将PdfBean列表对象按order从小到大排序。
     */
    public static void sortByOrder(List<PdfBean> pdfBeans) {
        Comparator<PdfBean> comparator = new Comparator<PdfBean>() {
            @Override
            public int compare(PdfBean c1, PdfBean c2) {
                // Ascending by subtraction: orders 3, 1, 2 sort to 1, 2, 3. Collections.sort is
                // stable, so equal orders keep their input order.
                return c1.getOrder() - c2.getOrder();
            }
        };
        Collections.sort(pdfBeans, comparator);
    }

    /**
     * 展开顶层二级节点
     */
    public static void expandBookmark(PDDocumentOutline outline) {
        //遍历大纲，展开二级标题
        PDOutlineItem item = outline.getFirstChild();
        // Only the top level and each item's direct children are opened; third-level and deeper
        // items keep their state. An empty outline skips the loop and the block after it.
        while (item != null) {
            PDOutlineItem child = item.getFirstChild();
            while (child != null) {
                child.openNode();
                child = child.getNextSibling();
            }
            item.openNode();
            item = item.getNextSibling();
        }
        item = outline.getFirstChild();
        if (item != null) {
            item.openNode();
        }
    }

    /**
     * Any exception from loading or counting yields IImageConverter.COUNT_FAILED and a warning
     * with the absolute path, never a thrown error. The document is still null when loading
     * failed, which closeQuietly tolerates.
     */
    public static int getPageCountUsingPDFBox(File pdfFile) {

        int pageCount = 0;
        PDDocument document = null;

        try {
            document = loadDocument(pdfFile);
            pageCount = document.getNumberOfPages();
        } catch (Exception e) {
            pageCount = IImageConverter.COUNT_FAILED;
            log.warn(String.format("Failed to count pages for [srcFile=%s] using PdfBox", pdfFile.getAbsolutePath()), e);
        } finally {
            closeQuietly(document);
        }

        return pageCount;
    }
    
    /**
     * Only a WrappedIOException from the regular parser triggers the loadNonSeq retry, which runs
     * without a scratch file. Other IOExceptions, or a failure of the retry, reach the caller.
     */
    private static PDDocument loadDocument(File pdfFile) throws IOException {
        PDDocument document;
        try {
            document = PDDocument.load(pdfFile);
        } catch (WrappedIOException e) {
            document = PDDocument.loadNonSeq(pdfFile, null);
        }
        return document;
    }
    
	/**
	 * Ignores null and logs close failures instead of throwing, so it can sit in finally blocks
	 * without hiding an earlier exception.
	 */
	public static void closeQuietly(PDDocument document) {
		if (document != null) {
			try {
				document.close();
			} catch (Exception e) {
				log.error("Failed to close PDDocument", e);
			}
		}
	}
    
    public static void main(String[] args) {
    	System.out.println(getPageCountUsingPDFBox(new File("D:\\Repositories\\Example\\automated_rules\\SFTP\\0000004312\\0000004312~Example Lending Co~Lender_1605311_0002.pdf")));
	}
}
