package com.lanmeza.image.converter;

import com.lanmeza.image.converter.pdf.bean.PdfBookmark;
import com.lanmeza.util.RuntimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PDFtkHelper {
	
	protected static final Log log = LogFactory.getLog(PDFtkHelper.class);
	
	private static final String PDF_TK_COMMAND = "pdftk";
	private static final String PDF_TK_DUMP_DATA_OPTION = "dump_data";
	private static final String PDF_TK_UPDATE_INFO_OPTION = "update_info";
	private static final String PDF_TK_OUTPUT_OPTION = "output";
	private static final String PDF_TK_CAT_OPTION = "cat";
	private static final String PDF_TK_PIPE_CHARACTER = "|";
	private static final String PDF_TK_FIND_OPTION = "find";
	private static final String PDF_TK_GREP_OPTION = "grep";
	private static final String PDF_TK_NO_OF_PAGES_OPTION = "\"NumberOfPages\"";
	private static final String PDF_TK_FLATTEN_OPTION = "flatten";
	
	public static final String DEGREES_90 = "90";
	public static final String DEGREES_180 = "180";
	public static final String DEGREES_270 = "270";
	public static final String DEGREES_MINUS_90 = "-90";
	public static final String DEGREES_MINUS_180 = "-180";
	public static final String DEGREES_MINUS_270 = "-270";
	public static final Map<String, String> DEGREES_TO_DIRECTION;
	
	static {
		// Keys must match exactly, so "450" or " 90" finds nothing. Each direction has both its
		// positive and its negative-equivalent key.
		DEGREES_TO_DIRECTION = new HashMap<String, String>() {{
			put(DEGREES_90, "right");
			put(DEGREES_MINUS_270, "right");
			put(DEGREES_180, "down");
			put(DEGREES_MINUS_180, "down");
			put(DEGREES_270, "left");
			put(DEGREES_MINUS_90, "left");
		}};
	}
	
	/**
	 * Merge pdf files in given folders using PDFTK.
	 *  
	 * @param srcPaths
	 * 		The order of paths in the list should be the same as they will be merged.
	 * @param outputFile
	 * 		The resultant pdf file
	 */
	public static void mergePdfFilesInFoldersUsingPdfTk(List<File> srcPaths, File outputFile) {
		String completePdfTkCommand = buildCompletePdfTkMergePdfFilesInFoldersCommand(srcPaths, outputFile);
		RuntimeUtil.executeCommand(completePdfTkCommand);
	}
	
	/**
	 * Merge pdf files using PDFTK.
	 *  
	 * @param inputFilePaths
	 * 		The order of paths in the list should be the same as they will be merged.
	 * @param outputFilePath
	 * 		The result pdf file path
	 */
	public static void mergePdfFilesUsingPdfTk(List<String> inputFilePaths, String outputFilePath) {
		String completePdfTkCommand = buildCompletePdfTkMergePdfFilesCommand(inputFilePaths, outputFilePath);
		RuntimeUtil.executeCommand(completePdfTkCommand);
	}
	
	private static String buildCompletePdfTkMergePdfFilesCommand(List<String> inputFilePaths, String outputFilePath) {
		StringBuffer completePdfTkCommandBuff = new StringBuffer();
		completePdfTkCommandBuff.append(PDF_TK_COMMAND + " ");
		
		for (String path : inputFilePaths) {
			completePdfTkCommandBuff.append(buildSourceFileParam(new File(path)) + " ");
		}
		
		completePdfTkCommandBuff.append(PDF_TK_CAT_OPTION + " ");
		completePdfTkCommandBuff.append(PDF_TK_OUTPUT_OPTION + " ");
		completePdfTkCommandBuff.append(buildSourceFileParam(new File(outputFilePath)));
		
		return completePdfTkCommandBuff.toString();
	}
	
	private static String buildCompletePdfTkMergePdfFilesInFoldersCommand(List<File> srcPaths, File outputFile) {
		
		StringBuffer completePdfTkCommandBuff = new StringBuffer();
		completePdfTkCommandBuff.append(PDF_TK_COMMAND + " ");
		
		for (File path : srcPaths) {
			String folder = path.getAbsolutePath();
			// The trailing separator makes "*.pdf" match files inside the folder, not siblings
			// whose names start with the folder name.
			if(!folder.endsWith(File.separator))
				folder = folder + File.separator;
			String sourceParam;
			// On Windows the whole path, wildcard included, is wrapped in double quotes, as cmd takes
			// no backslash escapes; pdftk expands the wildcard itself there.
			if (RuntimeUtil.isWindowsOS())
				sourceParam = "\"" + folder + "*.pdf\"";
			else
				sourceParam = "\"" + escapeInDoubleQuotes(folder) + "\"*.pdf";
			completePdfTkCommandBuff.append(sourceParam + " ");
		}
		
		completePdfTkCommandBuff.append(PDF_TK_CAT_OPTION + " ");
		completePdfTkCommandBuff.append(PDF_TK_OUTPUT_OPTION + " ");
		completePdfTkCommandBuff.append(buildSourceFileParam(outputFile));
		
		return completePdfTkCommandBuff.toString();
	}

	/**
	 * Calculate the total page count of a PDF file using PDFTK.
	 * 
	 * @param srcFile	pdf file
	 * @return	the page count of the pdf file, or -1 if counting failed
	 */
	public static int getPageCountUsingPdfTk(File srcFile) {
		long start = System.currentTimeMillis();
		
		int pageCount = 0;
		try {
			StringBuffer commandLine = new StringBuffer();
			commandLine.append(PDF_TK_COMMAND + " ");
			commandLine.append(buildSourceFileParam(srcFile) + " ");
			commandLine.append(PDF_TK_DUMP_DATA_OPTION + " ");
			commandLine.append(PDF_TK_PIPE_CHARACTER + " ");
			
			// For different operating systems, the commands are different
			if (!RuntimeUtil.isWindowsOS())
				commandLine.append(PDF_TK_GREP_OPTION + " ");
			else 
				commandLine.append(PDF_TK_FIND_OPTION + " ");
			
			commandLine.append(PDF_TK_NO_OF_PAGES_OPTION + " ");
			
			String outputString = RuntimeUtil.executeCommandWithOutput(commandLine.toString());
			
			// pdftk prints a line such as "NumberOfPages: 12", which becomes "12" here;
			// surrounding whitespace is removed later by getIntValue.
			String pageCountString = outputString.replace("NumberOfPages: ", "");
			// Output that does not parse gives -1, as a failure to run the command does.
			pageCount = getIntValue(pageCountString);
			if(log.isInfoEnabled())
				log.info(String.format("Counted pages for [srcFile=%s, pageCount=%s] by PDFTK successfully. Time spent is %s", srcFile, pageCount, ImageConversionHelper.getSpentTime(start)));
		} catch (Exception e) {
			pageCount = IImageConverter.COUNT_FAILED;
			log.error(String.format("Failed to count pages for [srcFile=%s] by PDFTK ", srcFile), e);
		}
		
		return pageCount;
	}
	
	/**
	 * Build the parameter string for the source file.
	 * Wrap the file with the quotes: "", because some files has spaces.
	 * 
	 * @param file
	 * 		the source file
	 * @return the string for the source file
	 */
	private static String buildSourceFileParam(File file) {
		// Every path goes through here, so quoting and escaping of all file arguments stays in one
		// place.
		return "\"" + escapeInDoubleQuotes(file.getAbsolutePath()) + "\"";
	}

	/**
	 * Escape the characters which keep a special meaning inside double quotes of a Unix shell.
	 */
	private static String escapeInDoubleQuotes(String value) {
		// Windows paths are passed through unchanged.
		if (RuntimeUtil.isWindowsOS())
			return value;
		// Prefixes each backslash, double quote, dollar and backtick with a backslash; for example
		// cost$1.pdf becomes cost\$1.pdf.
		return value.replaceAll("([\\\\\"$`])", "\\\\$1");
	}

	/**
	 * Get integer value of a string, or -1 if it is null or cannot be parsed.
	 */
	private static int getIntValue(Object obj) {
		try{
			if (obj == null)
				return -1;
			
			return Integer.parseInt(obj.toString().trim());
		}
		catch (Exception e) {
			log.warn("Error while formatting the Object to int value.");
			return -1;
		}
	}
	
	/**
	 * Rotate pages of the pdf file.	
	 * 
	 * @param srcFile	source pdf file
	 * @param outputFile	the output file after rotating the pdf file
	 * @param pageInfoBeans		info of the page which needs to be rotated
	 */
	public static void rotatePagesIfNeeded(File srcFile, File outputFile, List<PageInfoBean> pageInfoBeans) {
		
		// With no pages, no command runs and outputFile is not written.
		if (pageInfoBeans == null || pageInfoBeans.isEmpty())
			return;
		
		// build the rotate command
		String rotateCommand = buildRotateCommand(srcFile, outputFile, pageInfoBeans);
		
		// run the command to rotate the pdf file
		RuntimeUtil.executeCommand(rotateCommand);
	}
	
	/**
	 * Build the command for the rotation.
	 */
	protected static String buildRotateCommand(File srcFile, File outputFile, List<PageInfoBean> pageInfoBeans) {
		
		StringBuilder rotateCommandSb = new StringBuilder(PDFtkHelper.PDF_TK_COMMAND + " ");
		rotateCommandSb.append(buildSourceFileParam(srcFile) + " ");
		// pdftk cat writes only the ranges listed after it, so the pages in pageInfoBeans decide
		// which pages the output keeps.
		rotateCommandSb.append(PDFtkHelper.PDF_TK_CAT_OPTION + " ");
		
		/**
		 * If there are more than one page to rotate, we need set the page range for the command.
		 * For different counting system, the similar numbers are +/- 360 degrees, for example
		 * 		90  degree= 450 degree =-270 degree
		 * 		180 degree= 540 degree =-180 degree
		 * 		270 degree= 630 degree = -90 degree
		 * 
		 *	1. For a same direction, if few pages are continuous, we can set them in a single page range
		 * 		for 2 pages 1, 2 which need to rotate to the right, we can take them as one page range, as left example
		 * 			pdftk A.pdf cat 1-2right output B.pdf 
		 * 		instead of using two page range in the command as right example
		 *			pdftk A.pdf cat 1right 2right output B.pdf
		 *	2. For a different direction, we need add separately in this command.
		 *		e.g. if page 1,2 rotate right, page 3 rotates down and page 4,5 rotate left, the command can be:
		 *			pdftk A.pdf cat 1-2right 3down 4-5left output B.pdf
		 */
		int from = 0;
		int to = 0;
		String rotationDegrees = null;
		
		int lengthOfPageRange = pageInfoBeans.size();
		PageInfoBean pageInfo = null;
		for (int index = 0; index < lengthOfPageRange; index++) {
			pageInfo = pageInfoBeans.get(index);
			if(from == 0) {
				from = pageInfo.getPageNumber();
				to = from;
				// The rotation string must not be null, or trim() throws.
				rotationDegrees = pageInfo.getRotationDegrees().trim();
			}
			
			String direction = getPageDirection(rotationDegrees);
			
			// The last entry never looks ahead, so it always closes the open range.
			if(index < lengthOfPageRange -1) {
				String nextDirection = getPageDirection(pageInfoBeans.get(index+1).getRotationDegrees().trim());
				// Pages join a range only if they are adjacent in the list, share a direction and
				// each page number is exactly one above the last. For example, 1(90), 2(-270),
				// 3(180) gives "1-2right 3down"; 2 then 1 gives two separate ranges.
				if(direction.equalsIgnoreCase(nextDirection) && to + 1 == pageInfoBeans.get(index+1).getPageNumber()) {
					to++;
					continue;
				}
			}
			
			String pageRange = from != to ? String.valueOf(from) + "-" +String.valueOf(to): String.valueOf(from);
			// Degrees with no map entry, such as "0", give an empty direction, so the page is
			// listed without rotation.
			pageRange += direction + " ";
			
			rotateCommandSb.append(pageRange);
			// Resetting lets the next entry open a new range.
			from = 0;
			to = 0;
			rotationDegrees = null;
		}
		
		rotateCommandSb.append(PDFtkHelper.PDF_TK_OUTPUT_OPTION + " ");
		rotateCommandSb.append(buildSourceFileParam(outputFile) + " ");
		
		return rotateCommandSb.toString();
	}
	
	private static String getPageDirection(String rotationDegrees) {
		// An unknown or "0" rotation maps to "" rather than null, so callers can compare
		// directions without a null check.
		String direction = DEGREES_TO_DIRECTION.get(rotationDegrees);
		return direction != null?direction: "";
	}
	
	/**
	 * Check whether to use PDFTK for the conversion.
	 * True if the input file is a PDF file and the output file has the same file type.
	 */
	public static boolean usePdfTk(File inputFile, File outputFile) {
		
		// Which file types count as the same is decided by ImageConversionHelper.
		if (ImageConversionHelper.hasTheSameFileType(inputFile, outputFile)) {
			// The extension check is case-insensitive, so ".PDF" also counts.
			if(inputFile.getAbsolutePath().toLowerCase().endsWith(ImageConversionConstants.EXT_PDF))
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * Write the bookmark information to a PDF file using PDFTK
	 * @param pdfBookmarks		the collection of bookmarks
	 * @param pdfFile			the input PDF file of which the bookmark should be included
	 * @param outputFile		the output PDF file
	 */
	public static void writeBookmarkToFileUsingPdfTk(List<PdfBookmark> pdfBookmarks, File pdfFile, String outputFile) {
		
		String tempPdfInfoFilePath = ImageConversionHelper.getTempFilePath() + ImageConversionConstants.EXT_INFO;
		// Top-level bookmarks start at level 1.
		int bookmarkLevel = 1;
		
		String bookmarkInfo = buildPdfTkBookmarkInfo(pdfBookmarks, bookmarkLevel);
		
		File tempPdfInfoFile = new File(tempPdfInfoFilePath);
		// The command needs only the temp file's path, so it can be built before the file is
		// written.
		String commandLine = buildAddingBookmarkToPdfCommand(pdfFile, outputFile, tempPdfInfoFile);
		
		try {
			FileUtils.writeStringToFile(tempPdfInfoFile, bookmarkInfo);
			RuntimeUtil.executeCommand(commandLine);
		} catch (IOException e) {
			// Only an IOException is wrapped here; anything else from executeCommand passes
			// through unchanged.
			throw new RuntimeException(String.format("Failed to write bookmark to pdf file [sourcefile = %s, outputFile = %s]", pdfFile.getAbsolutePath(), outputFile), e);
		} finally {
			// The info file is removed whether or not the command succeeds.
			FileUtils.deleteQuietly(tempPdfInfoFile);
		}
		
	}
	
	/**
	 * Build the complete command for adding the bookmarks to a PDF file.
	 * 
	 * @param pdfFile	the existing or source pdf file
	 * @param outputFile the pdf file after adding bookmarks
	 * @param bookmarkInfoFile the file containing the information of the bookmarks
	 * 
	 * @return		the complete command for adding the bookmarks to a PDF file
	 */
	private static String buildAddingBookmarkToPdfCommand(File pdfFile, String outputFile, File bookmarkInfoFile) {
		
		StringBuffer commandLine = new StringBuffer();
		commandLine.append(PDF_TK_COMMAND + " ");
		commandLine.append(buildSourceFileParam(pdfFile) + " ");
		commandLine.append(PDF_TK_UPDATE_INFO_OPTION + " ");
		commandLine.append(buildSourceFileParam(bookmarkInfoFile) + " ");  
		commandLine.append(PDF_TK_OUTPUT_OPTION + " ");
		commandLine.append( buildSourceFileParam(new File(outputFile)) + " ");
		
		return commandLine.toString();
	}
	
	/**
	 * Build the bookmark information for PDF TK, in the following format:
	 * BookmarkBegin
	 * BookmarkTitle:first level Title
	 * BookmarkLevel:1
	 * BookmarkPageNumber:1
	 * BookmarkBegin
	 * BookmarkTitle:second level Title
	 * BookmarkLevel:2
	 * BookmarkPageNumber:6
	 * BookmarkBegin
	 * BookmarkTitle:third level Title
	 * BookmarkLevel:3
	 * BookmarkPageNumber:19
	 * 
	 * @param pdfBookmarks	the collection of pdf bookmarks
	 * @param bookmarkLevel	the level of the bookmark
	 * 
	 * @return	a string contains all the information of the collection of a pdf bookmark
	 */
	private static String buildPdfTkBookmarkInfo(List<PdfBookmark> pdfBookmarks, int bookmarkLevel) {
		String BOOKMARK_BEGIN = "BookmarkBegin\r\n";
		String BOOKMARK_TITLE = "BookmarkTitle:%s\r\n";
		String BOOKMARK_LEVEL = "BookmarkLevel:%s\r\n";
		String BOOKMARK_PAGE_NUMBER = "BookmarkPageNumber:%s\r\n";
		
		StringBuffer bookmarkInfo = new StringBuffer();
		
		String oneBookmark = BOOKMARK_BEGIN;
		for (PdfBookmark pdfBookmark : pdfBookmarks) {
			oneBookmark = BOOKMARK_BEGIN;
			
			oneBookmark += String.format(BOOKMARK_TITLE, pdfBookmark.getTitle());
			oneBookmark += String.format(BOOKMARK_LEVEL, bookmarkLevel);
			
			// Offsets are zero-based, so offset 5 becomes BookmarkPageNumber:6.
			int pageNumber = pdfBookmark.getOffset() + 1;	//pdftk starts from 1
			oneBookmark += String.format(BOOKMARK_PAGE_NUMBER, pageNumber);
			bookmarkInfo.append(oneBookmark);
			
			List<PdfBookmark> subBookmarks = pdfBookmark.getSubBookmarks();
			if (subBookmarks != null && !subBookmarks.isEmpty()) {
				// Children follow their parent directly, one level deeper, so the output is
				// depth-first order.
				String subBookmarkInfo = buildPdfTkBookmarkInfo(subBookmarks, bookmarkLevel + 1);
				
				bookmarkInfo.append(subBookmarkInfo);
			}
		}
		
		
		// An empty list gives an empty string.
		return bookmarkInfo.toString();
		
	}
	
	/**
	 * Extract pages from a pdf file using PDFTK.
	 * 
	 * @param srcFile	the source or existing PDF file
	 * @param outputFile	the PDF file after extracting the pages
	 * @param pageList	the page number needs to be extracted
	 * @return		always true
	 */
	public static boolean extractPagesFromImageUsingPdfTk(File srcFile, File outputFile, List<Integer> pageList) {
		
		StringBuffer commandLine = new StringBuffer();
		String pageRangeParam = ImageConversionHelper.buildPageRangeParamForPdfTk(pageList);
		commandLine.append(PDF_TK_COMMAND + " ");
		commandLine.append(buildSourceFileParam(srcFile) + " ");
		commandLine.append(PDF_TK_CAT_OPTION + " ");
		// No space is added after pageRangeParam, so it must end with one to stay separate from
		// "output".
		commandLine.append(pageRangeParam);
		commandLine.append(PDF_TK_OUTPUT_OPTION + " ");
		commandLine.append(buildSourceFileParam(outputFile) + " "); 
		
		RuntimeUtil.executeCommand(commandLine.toString());
		
		// The result does not depend on whether pdftk succeeded.
		return true;
	}
	
	/**
	 * Build the command uses pdftk to flatten the inPdfFile to the outPdfFile
	 * 
	 * @param inPdfFile source PDF file
	 * @param outPdfFile flattened PDF file
	 * @return the flatten command
	 */
	public static String buildFlattenPdfCommand(File inPdfFile, File outPdfFile) {
		
		StringBuffer commandLine = new StringBuffer();
		commandLine.append(PDF_TK_COMMAND + " ");
		commandLine.append(buildSourceFileParam(inPdfFile) + " ");
		commandLine.append(PDF_TK_OUTPUT_OPTION + " ");
		commandLine.append(buildSourceFileParam(outPdfFile) + " ");
		// flatten comes after the output file name. This method only builds the command and does
		// not run it.
		commandLine.append(PDF_TK_FLATTEN_OPTION);
		
		return commandLine.toString();
	}
	


}
