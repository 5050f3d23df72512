/*
 * One node of a bookmark tree, holding a title, a page offset, an optional heading link and child
 * bookmarks; PdfBoxUtil turns the tree into nested outline items.
 */
package com.lanmeza.image.converter.pdf.bean;

import java.util.ArrayList;
import java.util.List;

public class PdfBookmark {

    private String title;
    /**
     * Null until set; PdfBoxUtil.setPdfBookmarkOffset fills a heading's offset from the first
     * child offset assigned.
     */
    private Integer offset;
    private PdfBookmark headingBookmark;
    private List<PdfBookmark> subBookmarks;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public PdfBookmark getHeadingBookmark() {
        return headingBookmark;
    }

    public void setHeadingBookmark(PdfBookmark headingBookmark) {
        this.headingBookmark = headingBookmark;
    }

    public List<PdfBookmark> getSubBookmarks() {
        return subBookmarks;
    }

    public void setSubBookmarks(List<PdfBookmark> subBookmarks) {
        this.subBookmarks = subBookmarks;
    }

    /**
     * Creates the child list on first use. The child's heading link is not set here, so callers
     * set it separately.
     */
    public void addToSubBookmarks(PdfBookmark bookmark) {
        if (subBookmarks == null) {
            subBookmarks = new ArrayList<>();
        }
        subBookmarks.add(bookmark);
    }
}
