/*
 * Serializable holder pairing a page number with a rotation in degrees, kept as text, which
 * PDFtkHelper.buildRotateCommand reads to merge consecutive pages of one direction into pdftk page
 * ranges.
 */
package com.lanmeza.image.converter;

import java.io.Serializable;

public class PageInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int pageNumber;
	private int imagePageNumber;
	/**
	 * The default "0" has no entry in DEGREES_TO_DIRECTION, so such a page gets an empty direction
	 * suffix in the rotate command.
	 */
	private String rotationDegrees = "0";
	
	public PageInfoBean(){}
	
	public PageInfoBean(int pageNumber, String rotationDegrees) {
		this.pageNumber = pageNumber;
		this.rotationDegrees = rotationDegrees;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}
	
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public String getRotationDegrees() {
		return rotationDegrees;
	}
	
	public void setRotationDegrees(String rotationDegrees) {
		this.rotationDegrees = rotationDegrees;
	}

	public int getImagePageNumber() {
		return imagePageNumber;
	}

	public void setImagePageNumber(int imagePageNumber) {
		this.imagePageNumber = imagePageNumber;
	}
	

}
