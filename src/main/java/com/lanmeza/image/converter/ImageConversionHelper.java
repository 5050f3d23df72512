/*
 * Static helpers that turn an ImageConversionBean's source path into output locations and ids,
 * parse user page ranges, and feed those pages into GraphicsMagick or PDF tool arguments. Path
 * helpers branch on the source type: a single file is used as is, while any other source is read
 * as a loan folder inside a client/product folder whose name may carry two numeric ids. Page lists
 * from parsePageRange or getPageListFromPageInfo go to builders that collapse consecutive pages
 * into runs. Recursive walks over PdfBean trees collect bookmarks with page offsets and the PDF
 * paths to combine.
 */
package com.lanmeza.image.converter;

import com.lanmeza.image.converter.pdf.PdfBoxUtil;
import com.lanmeza.image.converter.pdf.bean.PdfBean;
import com.lanmeza.image.converter.pdf.bean.PdfBookmark;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.im4java.core.GMOperation;
import org.im4java.core.Operation;

public class ImageConversionHelper implements ImageConversionConstants {
	protected static final Log log = LogFactory
			.getLog(ImageConversionHelper.class);

	/**
	 * Leaves the file unchanged when its base name already ends with the suffix for the requested
	 * mode, so a second call with the same flag adds nothing; otherwise the suffix goes between
	 * base name and extension. A name ending in the other mode's suffix keeps it and gets the new
	 * one after it.
	 */
	public static File enforceFilename(File outputFile, boolean isColor) {
		if ((isColor && !FilenameUtils.getBaseName(
				outputFile.getAbsolutePath()).endsWith(SUFFIX_COLOR))
				|| (!isColor && !FilenameUtils.getBaseName(
						outputFile.getAbsolutePath()).endsWith(SUFFIX_BLACKWHITE))) {
			// append _c for color file or _b for black and white file
			outputFile = new File(String.format("%s%s.%s",
					FilenameUtils.removeExtension(outputFile.getAbsolutePath()),
					(isColor ? SUFFIX_COLOR : SUFFIX_BLACKWHITE),
					FilenameUtils.getExtension(outputFile.getAbsolutePath())));
		}

		return outputFile;
	}

	/**
	 * The same path is returned whether or not it was created; with checkCreated false a failed
	 * mkdirs is ignored, so the folder may still be missing. mkdirs also creates missing parents.
	 */
	public static File createFoldersIfNotExists(File path, boolean checkCreated) {
		if (!path.exists()) {
			boolean isCreated = path.mkdirs();
			if (checkCreated && !isCreated) {
				throw new RuntimeException("Failed to create folder '" + path
						+ "'. Please check permission/symlink.");
			}
		}
		return path;
	}

	/**
	 * Example: source /data/in/7.3_x/12345 gives clientDir /data/in/7.3_x, whose grandparent /data
	 * becomes the root; when that grandparent would be null the root falls back to one level above
	 * clientDir.
	 */
	public static File getRootDirForOutput(ImageConversionBean bean) {
		File source = bean.getSource();
		File rootDir = null;
		if (SourceType.SINGLE_FILE.equalsIgnoreCase(bean.getSourceType())) {
			rootDir = source.getParentFile();
		} else {
			File clientDir = source.getParentFile();
			// grand parent isn't null.
			if (clientDir.getParentFile().getParentFile()!=null) {
				rootDir = clientDir.getParentFile().getParentFile();
			} else {
				rootDir = clientDir.getParentFile();
			}
		}
		return rootDir;
	}

	/**
	 * Example: source /data/in/7.3_x/12345 gives /7.3_x/12345, with a leading separator, which
	 * getOutputFile places under the output folder.
	 */
	public static String getClientLoanPath(ImageConversionBean bean) {
		String clientLoanPath = null;
		if (SourceType.SINGLE_FILE.equalsIgnoreCase(bean.getSourceType())) {
			clientLoanPath = "";
		} else {
			File source = bean.getSource();
			clientLoanPath = File.separator
					+ source.getParentFile().getName() // client/product
					+ File.separator + source.getName(); // loan number
		}
		return clientLoanPath;
	}

	/**
	 * Only a folder name matching digits.digits_rest yields a value: "7.3_abc" gives 7. Other
	 * names and single-file sources give 0. Integer.parseInt throws if the digits exceed the int
	 * range.
	 */
	public static int getClientId(ImageConversionBean bean) {
		if (SourceType.SINGLE_FILE.equalsIgnoreCase(bean.getSourceType())) {
			return 0;
		}
		int clientId = 0;
		File source = bean.getSource();
		String clientProductPath = source.getParentFile().getName(); // client.product_loan code
		Pattern p = Pattern.compile("(\\d+)\\.\\d+\\_.+");
		Matcher m = p.matcher(clientProductPath);
		if (m.matches()) {
			clientId = Integer.parseInt(m.group(1));
		}
		return clientId;
	}

	/**
	 * Same pattern as getClientId but captures the second number: "7.3_abc" gives 3.
	 */
	public static int getClientProductId(ImageConversionBean bean) {
		if (SourceType.SINGLE_FILE.equalsIgnoreCase(bean.getSourceType())) {
			return 0;
		}
		int clientProductId = 0;
		File source = bean.getSource();
		String clientProductPath = source.getParentFile().getName(); // client.product_loan code
		Pattern p = Pattern.compile("\\d+\\.(\\d+)\\_.+");
		Matcher m = p.matcher(clientProductPath);
		if (m.matches()) {
			clientProductId = Integer.parseInt(m.group(1));
		}
		return clientProductId;
	}

	/**
	 * The path is root + separator + outputDir + file name. Single files land directly under the
	 * root; other sources go under OUTPUT_DIR and then either client/loan or only the client
	 * folder (the parent of clientLoanPath). The doubled separators this produces are collapsed by
	 * java.io.File.
	 */
	public static File getOutputFile(ImageConversionBean bean,
			String outputRootDir, String clientLoanPath) {
		String outputFileName = getOutputFileName(bean, bean.getFileExtension());
		String outputDir = null;
		if (SourceType.SINGLE_FILE.equalsIgnoreCase(bean.getSourceType())) {
			outputDir = "";
		} else {
			if (bean.isOrganizeOutputByLoanNumber()) {
				outputDir = OUTPUT_DIR + File.separator
						+ clientLoanPath + File.separator;
			} else {
				outputDir = OUTPUT_DIR + File.separator + // output/
						new File(clientLoanPath).getParent() + File.separator; // ak/pdf/
			}
		}
		return new File(outputRootDir + File.separator +
				outputDir + // output/_ak/pdf/
				outputFileName // 12345.pdf
				);
	}
	
	/**
	 * Single-file names come from the bean or the source base name, and a name holding a slash or
	 * backslash is cut to its last segment so it stays in the output folder. Other sources use the
	 * folder name or its loan number, e.g. 12345-678 gives 12345.
	 */
	private static String getOutputFileName(ImageConversionBean bean, String fileExtension) {
		String outputFileName = bean.getOutputFileName();
		File source = bean.getSource();
		if (SourceType.SINGLE_FILE.equalsIgnoreCase(bean.getSourceType())) {
			if (bean.isTakeBaseOfInputFileAsOutputFileName()) {
				outputFileName = FilenameUtils.getBaseName(source.getName()); 
			}
			// we shouldn't allow user to write outside of the output folder, if it tries to do so, we use its base name
			if (outputFileName!=null && (outputFileName.indexOf("/") >= 0 || outputFileName.indexOf("\\") >= 0)) {
				File file = new File(outputFileName);
				outputFileName = file.getName();
			}
		} else {
			if (bean.isTakeLastDirAsOutputFileName()) {
				outputFileName = source.getName(); 
			} else {
				outputFileName = getLoanNumber(source);
			}
		}
		// A name containing any dot, e.g. "a.b", is treated as already having an extension;
		// otherwise the bean's extension, or EXT_TIFF when null, is appended with no separator
		// added. A null name stays null.
		if (outputFileName != null && outputFileName.indexOf(".")<0) {
			fileExtension = (bean.getFileExtension() != null ? bean.getFileExtension()
					: EXT_TIFF);
			outputFileName = outputFileName + fileExtension;
		}
		return outputFileName;
	}

	/**
	 * Ex. loanFolder = 12345-456789 return 12345
	 */
	public static String getLoanNumber(File loanFolder) {
		String loanNumber = loanFolder.getName();
		// Only the first hyphen counts: 12-34-56 gives 12; a hyphen at index 0 leaves the whole
		// name.
		int i = loanNumber.indexOf("-");
		if (i > 0) {
			loanNumber = loanNumber.substring(0, i);
		}
		return loanNumber;
	}

	/**
	 * The done marker sits beside the output file, except when output is organized by loan number:
	 * then it goes one level up, in the folder holding the loan folders. Its name is the output
	 * base name plus DONE_SUFFIX.
	 */
	public static String buildOutputDoneFilePath(ImageConversionBean bean,
			File outputFile) {
		String outputDir = null;
		if (SourceType.SINGLE_FILE.equalsIgnoreCase(bean.getSourceType())) {
			outputDir = outputFile.getParent();
		} else {
			if (bean.isOrganizeOutputByLoanNumber()) {
				outputDir = outputFile.getParentFile().getParent();
			} else {
				outputDir = outputFile.getParent();
			}
		}
		return outputDir + File.separator
				+ FilenameUtils.getBaseName(outputFile.getName()) + DONE_SUFFIX;
	}

	/**
	 * start must be epoch milliseconds from the same wall clock; the result is a display string,
	 * not a number.
	 */
	public static String getSpentTime(long start) {
		long stop = Calendar.getInstance().getTime().getTime();
		return (stop - start) + " millisecs";
	}

	/**
	 * Example: "1,3-5,9-7" gives [1,3,4,5,9,8,7]. Descending ranges stay descending, order and
	 * duplicates are kept, and bounds are not checked here (see validatePage). A negative page
	 * like "-3" splits into an empty start and throws.
	 */
	public static List<Integer> parsePageRange(String pageRange) {
		if (pageRange==null || pageRange.trim().isEmpty()) {
			return Collections.emptyList();
		}
		pageRange = pageRange.trim();
		String[] ranges = pageRange.split(",");
		// A string of only commas, e.g. ",,", splits to an empty array because split drops
		// trailing empty strings.
		if (ranges.length==0) {
			return Collections.emptyList();
		}
		List<Integer> pageList = new ArrayList<Integer>();
		for(int i=0; i<ranges.length; i++) {
			String range = ranges[i].trim();
			if (range.isEmpty()) {
				continue;
			}
			String[] pages = range.split("-");
			// pages[0] = 1
			if (pages.length == 1) {
				pageList.add(getPageNo(pages[0], pageRange));
			} else if (pages.length == 2) {
				// 12-15, 15-12  
				int startNo = getPageNo(pages[0], pageRange);
				int endNo = getPageNo(pages[1], pageRange);
				// An equal start and end such as 5-5 takes the descending loop and adds the page
				// once.
				if (startNo < endNo) {
					for (int j=startNo; j<=endNo; j++) {
						pageList.add(j);
					}
				} else {
					for (int j=startNo; j>=endNo; j--) {
						pageList.add(j);
					}
				}
			} else {
				throw new RuntimeException("Invalid range found '" + range + "' in the page range '" + pageRange + "'");
			}
		}
		return pageList;
	}

	/**
	 * Trims before parsing and wraps the parse error with the whole range text, so the message
	 * shows where the bad token came from.
	 */
	private static Integer getPageNo(String pageStr, String pageRange) {
		try {
			return Integer.valueOf(pageStr.trim());
		} catch (Exception e) {
			throw new RuntimeException("Invalid page found '" + pageStr
					+ "' in the page range '" + pageRange + "'", e);
		}
	}

	/**
	 * Accepts 1 to pageCount inclusive; page must be non-null because it is unboxed.
	 */
	static void validatePage(int pageCount, Integer page) {
		if (page.intValue() > pageCount) {
			throw new RuntimeException("Invalid page found '" + page + "'. It must be equal or less than page count '"+ pageCount + "'");
		}
		if (page.intValue() < 1) {
			throw new RuntimeException("Invalid page found '" + page + "'. It must be a positive integer (1, 2, 3...)");
		}
	}

	/**
	 * Adds one source image argument per run of consecutive pages,
	 * ex. 6,7,8,15 > ab[5-7] ab[14] (with startFrameIndex 0)
	 */
	static void buildFilePathForPageRange(Operation gmOp, File srcFile, List<Integer> pageList, int startFrameIndex) {
		if (pageList==null || pageList.isEmpty()) {
			return;
		} 
		int from = 0;
		int to = 0;
		int lengthOfPageRange = pageList.size();
		for (int index = 0; index<lengthOfPageRange; index++) {
			// from == 0 means no run is open; it is reset after each argument is emitted.
			if (from==0) {
				from = pageList.get(index);
				to = from;
			}
			// user requests to download 1,2,4,5,6,9,10...
			// this.pageList > imagePath[0-1], imagePath[3-5], imagePath[8-9] 
            if (index < lengthOfPageRange-1 && to+1 == pageList.get(index+1)) {
                // A run extends only when the next page is exactly one higher; descending or
                // repeated pages close it, e.g. 5,4 gives two single frames.
                to++;
			} else {
                // if user only asks for a page, we'll return a single page file
                // 9,10,11 > imagePath[8-10]
				String srcArg = null;
				if (to==0 || to==from) {
					// Frames are zero-based, so page 6 with startFrameIndex 0 becomes [5];
					// startFrameIndex shifts every frame by the same amount.
					srcArg = String.format("%s[%d]", srcFile.getAbsolutePath(), from-1+startFrameIndex); 
				} else {
					srcArg = String.format("%s[%d-%d]", srcFile.getAbsolutePath(), from-1+startFrameIndex, to-1+startFrameIndex); 
				}
		        gmOp.addImage(srcArg);
				from = 0;
				to = 0;
			}
		}
	}
	
	/**
	 * @param pageList
	 * @return page 1-10 18 20-26
	 */
	static String buildPageRangeParamForPdfTk(List<Integer> pageList) {
		StringBuffer pageRange = new StringBuffer();
		if (pageList==null || pageList.isEmpty()) {
			return null;
		} 
		int from = 0;
		int to = 0;
		int lengthOfPageRange = pageList.size();
		for (int index = 0; index<lengthOfPageRange; index++) {
			if (from==0) {
				from = pageList.get(index);
				to = from;
			}
			// user requests to download 1,2,4,5,6,9,10...
			// this.pageList > 1-2 4-6 9-10
            if (index < lengthOfPageRange-1 && to+1 == pageList.get(index+1)) {
                to++;
			} else {
                // if user only asks for a page, we'll return a single page
                // 9,10,11 > 9-11
                String srcArg = null;
                if (to==0 || to==from) {
                	srcArg = String.format("%d ", from); 
                } else {
                	srcArg = String.format("%d-%d ", from, to); 
                }
				pageRange.append(srcArg);
				from = 0;
				to = 0;
			}
		}
		// Each run is followed by a space, so the result ends with a trailing space, e.g. [1,2,4]
		// gives "1-2 4 ".
		return pageRange.toString();
	}

    /**
     * Runs also close when the rotation changes. Before each source argument a rotate with the
     * negated degrees is added, e.g. pages 5,6 at "90" and 7 at "0" give rotate(-90) src[4-5] then
     * rotate(-0) src[6]. gmOp must be a GMOperation, and each rotation must be a non-null numeric
     * string, or the cast or Double.valueOf throws.
     */
    static void buildFilePathFromPageInfo(Operation gmOp, File srcFile, List<PageInfoBean> pageInfoBeans, int startFrameIndex) {
		if (pageInfoBeans==null || pageInfoBeans.isEmpty()) {
			return;
		}
		int from = 0;
		int to = 0;
		String rotationDegrees = null;
		int lengthOfPageRange = pageInfoBeans.size();
		PageInfoBean pageInfo = null;
		for (int index = 0; index<lengthOfPageRange; index++) {
			pageInfo = pageInfoBeans.get(index);
			if (from==0) {
				from = pageInfo.getPageNumber(); // ex. 5
				to = from; // ex. 5
				// Trimmed here and compared case-insensitively with the next page's trimmed value.
				rotationDegrees = pageInfo.getRotationDegrees().trim(); // ex. 90
			}
			// user requests to download 1,2,4,5,6,9,10,11,12,13,14...
	        // group 5,6 in a single imagePath[4-5] as their rotationDegree are the same 
	        // otherwise, imagePath[4] imagePath[5], each rotated by its own rotationDegrees
            if (	index < lengthOfPageRange-1 && 
            		rotationDegrees.equalsIgnoreCase(pageInfoBeans.get(index+1).getRotationDegrees().trim()) && 
            		to+1 == pageInfoBeans.get(index+1).getPageNumber()) {
            	// continue collect similar rotationDegree
                to++;
			} else {
                // if user only asks for a page, we'll return a single page file
                // 9,10,11 > imagePath[8-10]
				String srcArg = null;
				if (to==0 || to==from) {
					srcArg = String.format("%s[%d]", srcFile.getAbsolutePath(), from-1+startFrameIndex); 
				} else {
					srcArg = String.format("%s[%d-%d]", srcFile.getAbsolutePath(), from-1+startFrameIndex, to-1+startFrameIndex); 
				}
				((GMOperation)gmOp).rotate(-Double.valueOf(rotationDegrees));
		        gmOp.addImage(srcArg);
				// reset to zero 
				from = 0;
				to = 0;
				rotationDegrees = null;
			}
		}
	}

	/**
	 * Only builds a unique path in the system temp directory; nothing is created on disk.
	 */
	public static String getTempFilePath() {
		return FileUtils.getTempDirectory().getAbsolutePath() + File.separator + UUID.randomUUID();
	}

	/**
	 * Returns a new mutable list, empty for null or empty input, keeping the beans' order and
	 * duplicates.
	 */
	public static List<Integer> getPageListFromPageInfo(List<PageInfoBean> pageInfoBeans) {
		List<Integer> pageList = new ArrayList<Integer>();
		if (pageInfoBeans == null || pageInfoBeans.isEmpty()) {
			return pageList;
		} 
		for (PageInfoBean pageInfoBean : pageInfoBeans) {
			pageList.add(pageInfoBean.getPageNumber());
		}
		return pageList;
	}

	/**
	 * Top-level beans add their bookmark to pdfBookmarks; nested ones are attached only to their
	 * heading. Each bookmark gets the current offset, then the offset moves past this bean's pages
	 * before its children. Example: a root of 2 pages at offset 0 with children A (3 pages) and B
	 * (1 page) gives root 0, A 2, B 5, and returns 6. Children are reordered in place by
	 * PdfBoxUtil.sortByOrder first.
	 */
	public static int retrievePdfBookmarkOfPdfBean(PdfBean pdfBean, PdfBookmark headingBookmark, List<PdfBookmark> pdfBookmarks, int offset, int pageCount) {
		PdfBookmark pdfBookmark = new PdfBookmark();
		pageCount = pdfBean.getPageCount();
		if (headingBookmark == null) {
			pdfBookmark.setTitle(pdfBean.getIndexName());
			pdfBookmarks.add(pdfBookmark);
		} else {
			pdfBookmark.setTitle(pdfBean.getIndexName());
			pdfBookmark.setHeadingBookmark(headingBookmark);
			headingBookmark.addToSubBookmarks(pdfBookmark);
		}
		PdfBoxUtil.setPdfBookmarkOffset(offset, pdfBookmark);
		offset += pageCount; // next offset
		List<PdfBean> subPdfBeans = pdfBean.getSubPdfBeans();
		if (subPdfBeans != null && !subPdfBeans.isEmpty()) {
			// sort by order
			PdfBoxUtil.sortByOrder(subPdfBeans);
			for (PdfBean subPdfBean : subPdfBeans) {
				offset = retrievePdfBookmarkOfPdfBean(subPdfBean, pdfBookmark, pdfBookmarks, offset, pageCount);		
			}
		}
		return offset;
	}

	/**
	 * Walks depth-first, each parent before its children and siblings in list order; unlike the
	 * bookmark walk, nothing is sorted here, so the two orders match only if the lists are already
	 * sorted.
	 */
	public static List<String> getPdfFilePaths(List<PdfBean> pdfBeans) {
		List<String> pdfFilePaths = new ArrayList<String>();
		for (PdfBean pdfBean : pdfBeans) {
			retrievePdfFilePathOfPdfBean(pdfBean, pdfFilePaths);
		}
		return pdfFilePaths;
	}

	/**
	 * Combined paths win when shouldCombineFile is set and the list is non-empty; otherwise the
	 * bean's own PDF file is used, if any. A bean without sub beans returns null after adding its
	 * paths, so callers read the list they passed in, as getPdfFilePaths does.
	 */
	public static List<String> retrievePdfFilePathOfPdfBean(PdfBean pdfBean, List<String> pdfFilePaths) {
		if (pdfFilePaths==null) {
			pdfFilePaths = new ArrayList<String>();
		}
		if (pdfBean.isShouldCombineFile() &&
				pdfBean.getCombinedFilePaths()!=null && !pdfBean.getCombinedFilePaths().isEmpty()) {
			pdfFilePaths.addAll(pdfBean.getCombinedFilePaths());
		} else if (pdfBean.getPdfFile()!=null) {
			pdfFilePaths.add(pdfBean.getPdfFile().getAbsolutePath());
		}
		List<PdfBean> subPdfBeans = pdfBean.getSubPdfBeans();
		if (subPdfBeans != null && !subPdfBeans.isEmpty()) {
			for (PdfBean subPdfBean : subPdfBeans) {
				retrievePdfFilePathOfPdfBean(subPdfBean, pdfFilePaths);
			}
		} else {
			return null;
		}
		return pdfFilePaths;
	}

	/**
	 * Extensions are compared case-insensitively, so a.PDF and b.pdf match, and two names without
	 * an extension also match. Files that don't exist are not directories, so they are compared by
	 * name alone.
	 */
	public static boolean hasTheSameFileType(File sourceFile, File destinationFile) {
		if (sourceFile==null || destinationFile==null || sourceFile.isDirectory() || destinationFile.isDirectory()) {
			return false;
		}
		String sourceFileExtension = FilenameUtils.getExtension(sourceFile.getName());
		String destinationFileExtension = FilenameUtils.getExtension(destinationFile.getName());
		return sourceFileExtension.equalsIgnoreCase(destinationFileExtension);
	}
}
