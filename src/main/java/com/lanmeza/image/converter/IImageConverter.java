package com.lanmeza.image.converter;

import com.lanmeza.image.converter.pdf.bean.PdfBean;

import java.io.File;
import java.util.List;

public interface IImageConverter {

	/**
	 * Sentinel for a failed count. At -1 it cannot be mistaken for a real page count of zero or
	 * more.
	 */
	int COUNT_FAILED = -1;

	/**
	 * Sets GraphicsMagick executable file search path
	 * 
	 * @param gmSearchPath
	 */
	void setGmSearchPath(String gmSearchPath);

	/**
	 * Converts the images of the source into pdf format, combining images that
	 * have the same color type into one image.
	 * 
	 * @param source
	 * @param outFile
	 * @param isColor
	 * @param isChunkable
	 * @param perFilePageLimit
	 */
	boolean convertAndCombineImgFile(File source, File outFile, boolean isColor, boolean isChunkable, int perFilePageLimit)
			throws Exception;

	/**
	 * Merge many pdf files into one single pdf file
	 * 
	 * @param files
	 * @param destination
	 * @param isChunkable
	 * @param perFilePageLimit
	 */
	boolean mergePdfFilesUsingPdfTk(List<File> files, File destination, boolean isChunkable, int perFilePageLimit);

	/**
	 * 
	 * @param source
	 * @param pageCount
	 * @param isColor
	 * @param perFilePageLimit
	 */
	boolean splitImageIntoPageLimitChunks(File source, int pageCount, boolean isColor,
			int perFilePageLimit);
	
	
	/**
	 * Same split as splitImageIntoPageLimitChunks, done with PDFtk and without the color flag.
	 */
	boolean splitImageIntoPageLimitChunksUsingPdfTk(File source, int pageCount, int perFilePageLimit);

	/**
	 * Extract a range of pages from a given source pdf file.
	 * 
	 * @param source
	 * @param target
	 * @param colorType
	 * @param pageRange
	 */
	boolean extractPagesFromImage(File source, File target, boolean colorType, String pageRange);

	/**
	 * PDFtk counterpart of the range overload. It takes no color type.
	 */
	boolean extractPagesFromImageUsingPdfTk(File source, File target, String pageRange);

	/**
	 * Overload that takes explicit page numbers instead of a range string.
	 */
	boolean extractPagesFromImage(File source, File target, boolean colorType, List<Integer> pages);

	/**
	 * PDFtk counterpart of the page-number overload.
	 */
	boolean extractPagesFromImageUsingPdfTk(File source, File target, List<Integer> pages);

	/**
	 * Pages are given as PageInfoBean entries, which drive the rotate-if-needed choice.
	 */
	boolean extractPagesFromImageAndRotateIfNeeded(File source, File target, boolean colorType, List<PageInfoBean> pages);

	/**
	 * PDFtk counterpart of extractPagesFromImageAndRotateIfNeeded, without a color type.
	 */
	boolean extractPagesFromImageAndRotateIfNeededUsingPdfTk(File source, File target, List<PageInfoBean> pages);

	/**
	 * Return total page count for given source file.
	 * 
	 * @param source
	 */
	int getPageCount(File source);

	/**
	 * Merge all pdf or tiff or tif images into one pdf/tiff/tif image depends on
	 * the input color type
	 * 
	 * @param sourcePaths
	 * @param outputFileName
	 * @param isColor
	 */
	boolean mergeFiles(List<String> sourcePaths, String outputFileName, boolean isColor);

	/**
	 * Uses PDFtk to merge all pdf
	 * 
	 * @param sourcePaths
	 * @param outputFileName
	 */
	boolean mergePdfFilesUsingPdfTk(List<String> sourcePaths, String outputFileName);

	/**
	 * Merge all pdf or tiff or tif images into one pdf/tiff/tif imag depends on the
	 * color type
	 * 
	 * @param pdfBeans
	 * @param outputFileName
	 * @param isColor
	 */
	boolean mergeFileFromPdfBeans(List<PdfBean> pdfBeans, String outputFileName, boolean isColor);

	/**
	 * PDFtk counterpart of mergeFileFromPdfBeans. It has no color flag.
	 */
	boolean mergePdfFilesFromPdfBeansUsingPdfTk(List<PdfBean> pdfBeans, String outputFileName);

	boolean createBookmarkedPDF(List<PdfBean> pdfBeans, String outputFileName);

	/**
	 * PDFtk variant of createBookmarkedPDF, with a flag to write the bookmarks with PDFBox instead.
	 */
	boolean createBookmarkedPDFUsingPdfTk(List<PdfBean> pdfBeans, String outputFileName, boolean usingPDFBoxToCreateBookmark);

	/**
	 * Return total page count for given source file.
	 * 
	 * @param pdfFile
	 */
	int getPageCountUsingPDFBox(File pdfFile);
	
	/**
	 * Convert single pdf file to bunch of PNGs
	 * 
	 * @param pdfFile
	 * @param outFile
	 * @param dpi
	 */
	boolean convertPdfToPngUsingGhostScript(File pdfFile, File outFile, int dpi);
	
	/**
	 * Retrieve physical size of a given image
	 * 
	 * @param sourceFile
	 * @param pageNumber
	 */
	String getPageSizeUsingGM(File sourceFile, int pageNumber);
	
	/**
	 * Flatten the source pdf to target pdf
	 * 
	 * @param sourceFile
	 * @param targetFile
	 */
	void flattenPdf(File sourceFile, File targetFile);

}
