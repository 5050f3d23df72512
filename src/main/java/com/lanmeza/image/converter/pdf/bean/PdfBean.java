/*
 * Mutable bean describing one PDF input. It holds a name, a sort key read by
 * PdfBoxUtil.sortByOrder, the file and its page count, and optional nested beans. It also carries
 * a combine flag plus the list of paths already combined, which addFilePath creates on first use.
 */
package com.lanmeza.image.converter.pdf.bean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过PdfBox添加书签信息
 */
public class PdfBean {

    private String indexName;

    /**
     * Compared by subtraction in PdfBoxUtil.sortByOrder; smaller values sort first.
     */
    private int order;

    private File pdfFile;

    //pdf页数
    private Integer pageCount = 0;

    private List<PdfBean> subPdfBeans;

    //是否要合并子文件
    private boolean shouldCombineFile = false;

    //PDFBox已合并的PDF文件列表。
    private List<String> combinedFilePaths;

    //素材名称
    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    //排序
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public File getPdfFile() {
        return pdfFile;
    }

    public void setPdfFile(File pdfFile) {
        this.pdfFile = pdfFile;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public List<PdfBean> getSubPdfBeans() {
        return subPdfBeans;
    }

    public void setSubPdfBeans(List<PdfBean> subPdfBeans) {
        this.subPdfBeans = subPdfBeans;
    }

    public boolean isShouldCombineFile() {
        return shouldCombineFile;
    }

    public void setShouldCombineFile(boolean shouldCombineFile) {
        this.shouldCombineFile = shouldCombineFile;
    }

    public List<String> getCombinedFilePaths() {
        return combinedFilePaths;
    }

    public void setCombinedFilePaths(List<String> combinedFilePaths) {
        this.combinedFilePaths = combinedFilePaths;
    }
    
    /**
     * Creates the list on first use, then appends; duplicates are kept in call order.
     */
    public void addFilePath(String filePath) {
        if (combinedFilePaths == null) {
            combinedFilePaths = new ArrayList<>();
        }
        combinedFilePaths.add(filePath);
    }
}
