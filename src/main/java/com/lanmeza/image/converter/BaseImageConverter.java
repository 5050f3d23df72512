/*
 * Converts, splits, merges, extracts page ranges from and bookmarks multi-page images and PDFs,
 * mainly by running GraphicsMagick commands through im4java, with parallel methods that hand the
 * same jobs to PDFtk, PDFBox and Ghostscript helpers. The GraphicsMagick paths build an Operation
 * with newOperation (input density plus colour or bilevel compression), add input and output image
 * arguments, and pass it with a command to doProcess, through which every im4java command here
 * runs. Page counts and frame indexes are read by matching identify output lines against a
 * pattern. The chunking paths split a finished file into numbered sibling files and delete the
 * full file only when every chunk was written. The only mutable state is the optional search path,
 * read each time a convert command is built.
 */
package com.lanmeza.image.converter;

import com.lanmeza.image.converter.pdf.PdfBoxUtil;
import com.lanmeza.image.converter.pdf.bean.PdfBean;
import com.lanmeza.image.converter.pdf.bean.PdfBookmark;
import com.lanmeza.util.RuntimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.im4java.core.ConvertCmd;
import org.im4java.core.GMOperation;
import org.im4java.core.IdentifyCmd;
import org.im4java.core.ImageCommand;
import org.im4java.core.Operation;
import org.im4java.process.ArrayListOutputConsumer;

/**
 * 
 * Basic implementation of Image Converter which converts/splits/merges/extracts...etc image to/from Group 4 TIFF/PDF format
 * 
 */
public class BaseImageConverter implements IImageConverter {

	/** Class logger */
	protected final Log log = LogFactory.getLog(getClass());

	/** Location of GraphicMagick installation. */
	private String gmSearchPath = null;

	/**
	 * Stored for newConvertCmd, which reads it every time it builds a convert command; the
	 * identify commands in this class are built without it.
	 */
	@Override
	public void setGmSearchPath(String gmSearchPath) {
		this.gmSearchPath = gmSearchPath;
	}

	/**
	 * Produces one output file from a single file or from every file in a folder, either by
	 * copying or by a GraphicsMagick convert, and then optionally splits the result into chunks.
	 * Failures in copy or conversion propagate as exceptions; only the chunking step can turn the
	 * result into false.
	 */
	@Override
	public boolean convertAndCombineImgFile(File srcPath, File outputFile, boolean isColor, boolean isChunkable, int perFilePageLimit)
			throws Exception {
		boolean result = true;
		if (log.isInfoEnabled()) {
			log.info(String.format("Start converting [srcPath=%s, isColor=%s, isChunkable=%s, perFilePageLimit=%s]...", srcPath, isColor,
					isChunkable, perFilePageLimit));
		}

		long start = System.currentTimeMillis();

		// Make sure parent folders exists before attempting to convert.
		ImageConversionHelper.createFoldersIfNotExists(outputFile.getParentFile(), true);

		Operation gmOp = newOperation(isColor);
		ImageCommand convert = newConvertCmd();

		String inputFilesPattern = srcPath.getAbsolutePath();
		if (srcPath.isDirectory()) {
			inputFilesPattern = srcPath.getAbsolutePath() + File.separator + "*.*";
		}

		// If source file is already in desired format just copy; no need for conversion.
		if (ImageConversionHelper.hasTheSameFileType(srcPath, outputFile) && isColor) {
			FileUtils.copyFile(srcPath, outputFile);

			if (log.isInfoEnabled()) {
				log.info(String.format("Source and target has the same type. Copied [srcPath=%s, outputFile=%s, isColor=%s] successfully. Time spent is %s",
						srcPath, outputFile, isColor, ImageConversionHelper.getSpentTime(start)));
			}

		} else {

			// Argument order is input, then any options added by the density hook, then output, so
			// the hook's options sit before the output file in the command line.
			gmOp.addImage(inputFilesPattern);
			setOutputDensity(gmOp, outputFile);
			gmOp.addImage(outputFile.getAbsolutePath());

			doProcess(gmOp, convert);

			if (log.isInfoEnabled()) {
				log.info(String.format("Converted [srcPath=%s, outputFile=%s, isColor=%s] successfully. Time spent is %s", srcPath, outputFile,
						isColor, ImageConversionHelper.getSpentTime(start)));
			}
		}

		// Chunking applies to outputFile whether it was copied or converted.
		if (isChunkable) {
			result = processImageChunkable(outputFile, isColor, perFilePageLimit);
		}

		return result;
	}

	/**
	 * Counts pages with GraphicsMagick identify and splits only when the count is above the limit.
	 * For example 250 pages with a limit of 100 gives three chunk files, and the full file is then
	 * deleted. A count of COUNT_FAILED (-1, as getPageCount notes) never exceeds a positive limit,
	 * so an unreadable file is left as it is and true is returned.
	 */
	protected boolean processImageChunkable(File outputFile, boolean isColor, int perFilePageLimit) {
		boolean result = true;
		int totalPages = getPageCount(outputFile);
		if (totalPages > perFilePageLimit) {
			result = splitImageIntoPageLimitChunks(outputFile, totalPages, isColor, perFilePageLimit);

			if (result) {
				// All chunk files creation successful. Delete full copy.
				FileUtils.deleteQuietly(outputFile);
			}
		}

		return result;
	}

	/**
	 * Same flow as processImageChunkable, but counting with PDFtk and splitting with
	 * splitImageIntoPageLimitChunksUsingPdfTk, whose ranges are 1-based.
	 */
	protected boolean processImageChunkableUsingPdfTk(File outputFile, boolean isColor, int perFilePageLimit) {
		boolean result = true;
		int totalPages = PDFtkHelper.getPageCountUsingPdfTk(outputFile);
		if (totalPages > perFilePageLimit) {
			result = splitImageIntoPageLimitChunksUsingPdfTk(outputFile, totalPages, perFilePageLimit);

			if (result) {
				// All chunk files creation successful. Delete full copy.
				FileUtils.deleteQuietly(outputFile);
			}
		}

		return result;
	}

	@Override
	public boolean splitImageIntoPageLimitChunks(File srcFile, int pageCount, boolean isColor, int perFilePageLimit) {
		List<File> outputFiles = new ArrayList<File>();
		// One operation serves every chunk: doProcess fills the two placeholders with the range
		// source and chunk output on each pass.
		Operation gmOp = newOperation(isColor);
		gmOp.addImage(2);// Placeholders for the source and output arguments
		ImageCommand convert = newConvertCmd();

		String srcArg = null;
		String outputArg = null;
		// pageFrom and pageThru are zero-based GraphicsMagick frame indexes. pageThru starts at -1
		// so adding the limit gives the first chunk's last index.
		int pageFrom = 0;
		int pageThru = -1;
		int chunkOn = 1;

		try {

			// Trace for pageCount 250 and limit 100: [0-99] to chunk 1, [100-199] to chunk 2, then
			// pageThru 299 is clamped to 249 giving [200-249] to chunk 3; pageFrom 300 ends the
			// loop.
			while (pageFrom < pageCount) {
				pageThru += perFilePageLimit;
				if (pageThru > pageCount - 1) {
					pageThru = pageCount - 1;
				}

				srcArg = String.format("%s[%d-%d]", srcFile.getAbsolutePath(), pageFrom, pageThru);

				// Build output file name by appending the chunk number
				outputArg = String.format("%s%d.%s", FilenameUtils.removeExtension(srcFile.getAbsolutePath()), chunkOn, FilenameUtils
						.getExtension(srcFile.getAbsolutePath()));
				// Recorded before the conversion runs, so a chunk left half-written by a failing
				// command is also deleted in the catch block.
				outputFiles.add(new File(outputArg));

				doProcess(gmOp, convert, srcArg, outputArg);

				if (log.isInfoEnabled()) {
					log.info(String.format("Splitting %s to %s", srcArg, outputArg));
				}

				pageFrom += perFilePageLimit;
				chunkOn++;
			}

			// Returns false rather than throwing on any failure, after deleting every chunk made
			// so far; the source file is never touched here.
			return true;
		} catch (Exception e) {
			log.error("Unexpected error when splitting file [" + srcFile.getAbsolutePath() + "]", e);

			// Delete all created files when error happens
			for (File f : outputFiles) {
				FileUtils.deleteQuietly(f);
			}
			outputFiles.clear();

			return false;
		}
	}

	/**
	 * The range string is turned into a page list by the helper, then the list overload does the
	 * work.
	 */
	@Override
	public boolean extractPagesFromImage(File srcFile, File outputFile, boolean isColor, String pageRange) {
		List<Integer> pageList = ImageConversionHelper.parsePageRange(pageRange);
		return extractPagesFromImage(srcFile, outputFile, isColor, pageList);
	}

	@Override
	public boolean extractPagesFromImage(File srcFile, File outputFile, boolean isColor, List<Integer> pageList) {
		try {
			if (!srcFile.exists()) {
				throw new Exception(String.format("File not found [%s]", srcFile));
			}

			if (!srcFile.isFile()) {
				throw new Exception(String.format("Not a file [%s]", srcFile));
			}

			if (log.isInfoEnabled()) {
				log.info(String.format("Start extracting image [srcFile=%s, outputFile=%s, isColor=%s, pages=%s]", srcFile, outputFile,
						isColor, pageList.size()));
			}
			long start = Calendar.getInstance().getTime().getTime();

			// A failed count skips validation here, leaving bad input to be reported by the
			// convert command itself.
			validatePages(srcFile, pageList);

			// The first frame index reported by identify is passed to the helper together with the
			// pages, so the page path is built from the file's own frame numbering and not just
			// from index 0.
			int startFrameIndex = getStartFrameIndex(srcFile);

			Operation gmOp = newOperation(isColor);
			ImageConversionHelper.buildFilePathForPageRange(gmOp, srcFile, pageList, startFrameIndex);
			gmOp.addImage(outputFile.getAbsolutePath());

			ImageCommand convert = newConvertCmd();

			doProcess(gmOp, convert);

			if (log.isInfoEnabled()) {
				log.info(String.format("Extracted image [srcFile=%s, outputFile=%s, isColor=%s, pages=%s] successfully. Time spent is %s ",
						srcFile, outputFile, isColor, pageList, ImageConversionHelper.getSpentTime(start)));
			}

			return true;
		} catch (Exception e) {

			// Clean up on exception
			FileUtils.deleteQuietly(outputFile);

			throw new RuntimeException(String.format("Failed to extract image [srcFile=%s, outputFile=%s, isColor=%s, pages=%s]", srcFile,
					outputFile, isColor, pageList.size()), e);
		}
	}

	/**
	 * Executes the operation. Subclasses may override this method.
	 */
	protected void doProcess(Operation gmOp, ImageCommand convert, Object... images) throws Exception {
		// Images fill the operation's placeholders in order; callers that pass none must already
		// have put every path into the operation.
		convert.run(gmOp, images);
	}

	@Override
	public boolean extractPagesFromImageAndRotateIfNeeded(File srcFile, File outputFile, boolean isColor, List<PageInfoBean> pageInfoBeans) {
		try {
			if (!srcFile.exists()) {
				throw new Exception(String.format("File not found [%s]", srcFile));
			}

			if (!srcFile.isFile()) {
				throw new Exception(String.format("Not a file [%s]", srcFile));
			}

			if (log.isInfoEnabled()) {
				log.info(String.format("Start extracting image [srcFile=%s, outputFile=%s, isColor=%s, pages=%s]", srcFile, outputFile,
						isColor, pageInfoBeans.size()));
			}
			long start = Calendar.getInstance().getTime().getTime();

			List<Integer> pageList = ImageConversionHelper.getPageListFromPageInfo(pageInfoBeans);

			validatePages(srcFile, pageList);

			int startFrameIndex = getStartFrameIndex(srcFile);

			Operation gmOp = newOperation(isColor);
			ImageConversionHelper.buildFilePathFromPageInfo(gmOp, srcFile, pageInfoBeans, startFrameIndex);
			gmOp.addImage(outputFile.getAbsolutePath());

			ImageCommand convert = newConvertCmd();

			doProcess(gmOp, convert);

			if (log.isInfoEnabled()) {
				log.info(String.format("Extracted image [srcFile=%s, outputFile=%s, isColor=%s, pages=%s] successfully. Time spent is %s ",
						srcFile, outputFile, isColor, pageList, ImageConversionHelper.getSpentTime(start)));
			}

			return true;
		} catch (Exception e) {

			// Clean up on exception
			FileUtils.deleteQuietly(outputFile);

			throw new RuntimeException(String.format("Failed to extract image [srcFile=%s, outputFile=%s, isColor=%s, pages=%s]", srcFile,
					outputFile, isColor, pageInfoBeans.size()), e);
		}
	}

	/**
	 * Counts pages by running identify and counting output lines of the form "name.ext[N] ...",
	 * one per frame. Any exception is logged and COUNT_FAILED is returned instead of being thrown;
	 * empty output gives 0.
	 */
	@Override
	public int getPageCount(File srcFile) {
		long start = System.currentTimeMillis();
		// Matches a line that has a dot in the path followed by a bracketed number and more text,
		// e.g. "/in/scan.tif[1] TIFF 2550x3300+0+0"; the captured number itself is not used here.
		Pattern p = Pattern.compile(".+\\..+\\[([0-9]+)\\].+");

		int pageCount = 0;

		try {
			GMOperation gmOp = new GMOperation();
			// A single placeholder, filled with the source path by doProcess.
			gmOp.addImage();

			IdentifyCmd identifyCmd = new IdentifyCmd(true);

			// Collect the command output.
			ArrayListOutputConsumer outputConsumer = new ArrayListOutputConsumer();
			identifyCmd.setOutputConsumer(outputConsumer);

			// Now we can run the operation
			doProcess(gmOp, identifyCmd, srcFile.getAbsolutePath());

			ArrayList<String> output = outputConsumer.getOutput();
			// For a three-frame TIFF, identify prints "scan.tif[0] ...", "scan.tif[1] ..." and
			// "scan.tif[2] ...", giving 3.
			for (String string : output) {
				Matcher m = p.matcher(string);
				if (m.matches()) {
					pageCount++;
				}
			}

			// In case that the src file only has one page it will return one string line.
			if (output.size() == 1) {
				pageCount = 1;
			}

			if (log.isInfoEnabled()) {
				log.info(String.format("Counted pages for [srcFile=%s, pageCount=%s] successfully. Time spent is %s", srcFile, pageCount,
						ImageConversionHelper.getSpentTime(start)));
			}
		} catch (Exception e) {
			pageCount = COUNT_FAILED;// return -1 to represent the image is invalid.
			log.error(String.format("Failed to count pages for [srcFile=%s]", srcFile), e);
		}

		return pageCount;
	}

	/**
	 * Merges the inputs in list order into one output with a single convert command. The density
	 * hook runs after all inputs and before the output argument. Any failure is rethrown as a
	 * RuntimeException naming the output path.
	 */
	@Override
	public boolean mergeFiles(List<String> inputFilePaths, String outputFilePath, boolean isColor) {
		try {
			long start = System.currentTimeMillis();
			if (log.isInfoEnabled()) {
				log.info(String.format("Start merging images [noOfInputFiles=%s, outputFile=%s, isColor=%s]", inputFilePaths.size(),
						outputFilePath, isColor));
			}

			Operation gmOp = newOperation(isColor);
			for (String filePath : inputFilePaths) {
				gmOp.addImage(filePath);
			}

			setOutputDensity(gmOp, new File(outputFilePath));

			gmOp.addImage(outputFilePath);

			ImageCommand convert = newConvertCmd();

			doProcess(gmOp, convert);

			if (log.isInfoEnabled()) {
				log.info(String.format("Merged images [noOfInputFiles=%s, outputFile=%s, isColor=%s] successfully. Time spent is %s",
						inputFilePaths.size(), outputFilePath, isColor, ImageConversionHelper.getSpentTime(start)));
			}

			return true;
		} catch (Exception e) {
			throw new RuntimeException("Failed to merge files to file['" + outputFilePath + "']", e);
		}
	}
	
	/**
	 * Returns false, without running any command, when the helper yields null or an empty path
	 * list; otherwise mergeFiles either returns true or throws.
	 */
	@Override
	public boolean mergeFileFromPdfBeans(List<PdfBean> pdfBeans, String outputFilePath, boolean isColor) {
		List<String> pdfFilePaths = ImageConversionHelper.getPdfFilePaths(pdfBeans);
		if (pdfFilePaths != null && !pdfFilePaths.isEmpty()) {
			return mergeFiles(pdfFilePaths, outputFilePath, isColor);
		}

		// return false when no valid file to merge
		return false;
	}

	/**
	 * Builds bookmarks first, then merges with GraphicsMagick into a temporary PDF and lets PDFBox
	 * write pages plus bookmarks into outputFile. buildPdfBookmark passes the bean list to
	 * PdfBoxUtil.sortByOrder before the paths are collected, so the merge follows whatever order
	 * that call leaves the list in.
	 */
	@Override
	public boolean createBookmarkedPDF(List<PdfBean> pdfBeans, String outputFile) {
		try {
			// Build bookmark
			List<PdfBookmark> pdfBookmarks = buildPdfBookmark(pdfBeans);

			// Merge all PDF files first.
			List<String> pdfFilePaths = ImageConversionHelper.getPdfFilePaths(pdfBeans);

			// The merge uses isColor true, so the temporary PDF gets 8-bit LZW rather than Group4
			// compression.
			String tempMergedFilePath = ImageConversionHelper.getTempFilePath() + ImageConversionConstants.EXT_PDF;
			mergeFiles(pdfFilePaths, tempMergedFilePath, true);

			// Write page data and bookmarks to discrete PDF
			File tempMergedFile = new File(tempMergedFilePath);
			// The temporary file is deleted in finally, whether or not the bookmark write
			// succeeds.
			try {
				PdfBoxUtil.writeBookmarkToFile(pdfBookmarks, tempMergedFile, outputFile);
			} finally {
				// Clean up, also when writing the bookmarks fails
				FileUtils.deleteQuietly(tempMergedFile);
			}

			return true;
		} catch (Exception e) {
			throw new RuntimeException("Failed to create bookmarded pdf file ['" + outputFile + "']", e);

		}
	}

	/**
	 * Every operation starts with the default input density. Colour output uses 8-bit depth, LZW
	 * and at most 256 colours; otherwise only Group4 compression is set.
	 */
	protected Operation newOperation(boolean isColor) {
		GMOperation gmOp = new GMOperation();
		gmOp.density(ImageConversionConstants.DEFAULT_DENSITY_INPUT);
		if (isColor) {
			gmOp.depth(8);
			gmOp.compress("LZW");
			gmOp.colors(256);
		} else {
			// When it is not color, bit depth is automatically determined by GraphicsMagick.
			gmOp.compress("Group4");
		}
		return gmOp;
	}

	/**
	 * Constructs a new ConvertCmd using {@link #gmSearchPath} when it is set.
	 */
	protected ImageCommand newConvertCmd() {
		ImageCommand convert = new ConvertCmd(true);
		// An empty string counts as unset, leaving the command to find GraphicsMagick on its
		// default lookup path.
		if (gmSearchPath != null && !gmSearchPath.isEmpty()) {
			convert.setSearchPath(gmSearchPath);
		}
		return convert;
	}

	/**
	 * Does nothing for a null or empty list, so no identify is run then. Otherwise it counts pages
	 * (one identify run) and lets the helper check each page against that count; its exceptions
	 * reach the caller.
	 */
	protected void validatePages(File srcFile, List<Integer> pageList) {
		if (pageList == null || pageList.isEmpty()) {
			return;
		}

		int pageCount = getPageCount(srcFile);

		// Bypass validations when image is invalid
		if (pageCount == COUNT_FAILED) {
			return;
		}

		for (Integer p : pageList) {
			ImageConversionHelper.validatePage(pageCount, p);
		}
	}

	/**
	 * Same rules as the File overload but with a count the caller already has, which the PDFtk
	 * path gets from PDFtk instead of identify.
	 */
	protected void validatePages(int pageCount, List<Integer> pageList) {
		if (pageList == null || pageList.isEmpty()) {
			return;
		}

		// Bypass validations when image is invalid
		if (pageCount == COUNT_FAILED) {
			return;
		}

		for (Integer p : pageList) {
			ImageConversionHelper.validatePage(pageCount, p);
		}
	}

	/**
	 * This method provides the hook to change default density of output.
	 * 
	 * Default implementation is NO-OP
	 * 
	 * @param gmOp
	 * @param outputFile
	 *            Destination where output file will be stored.
	 */
	protected void setOutputDensity(Operation gmOp, File outputFile) {
		// NO-OP
	}

	/**
	 * Sorts through PdfBoxUtil, then collects bookmarks bean by bean; the offset returned for one
	 * bean is passed into the call for the next, so the helper sees a running value in sorted
	 * order. pageCount stays 0 for every call.
	 */
	private List<PdfBookmark> buildPdfBookmark(List<PdfBean> pdfBeans) {
		PdfBoxUtil.sortByOrder(pdfBeans);
		final List<PdfBookmark> pdfBookmarks = new ArrayList<PdfBookmark>();

		int offset = 0;
		int pageCount = 0;
		for (PdfBean pdfBean : pdfBeans) {
			offset = ImageConversionHelper.retrievePdfBookmarkOfPdfBean(pdfBean, null, pdfBookmarks, offset, pageCount);
		}
		return pdfBookmarks;
	}

	/**
	 * Merges the PDFs in the given folders with PDFtk and optionally chunks the result using PDFtk
	 * page counts. Exceptions from the helpers are not caught, and the result is false only when
	 * chunking fails.
	 */
	@Override
	public boolean mergePdfFilesUsingPdfTk(final List<File> srcFolderPaths, final File outputFile, boolean isChunkable, int perFilePageLimit) {
		boolean result = true;

		if (log.isInfoEnabled()) {
			log.info(String.format("Start merging PDF files using PDFtk [srcPaths=%s, isChunkable=%s, perFilePageLimit=%s, outputFile=%s]...",
					srcFolderPaths, isChunkable, perFilePageLimit, outputFile));
		}

		long start = System.currentTimeMillis();

		// Make sure parent folders exists before attempting to merge.
		ImageConversionHelper.createFoldersIfNotExists(outputFile.getParentFile(), true);

		PDFtkHelper.mergePdfFilesInFoldersUsingPdfTk(srcFolderPaths, outputFile);

		if (log.isInfoEnabled()) {
			log.info(String.format("Merged %s to [outputFile=%s] using PDFtk successfully. Time spent is %s", srcFolderPaths.toString(),
					outputFile, ImageConversionHelper.getSpentTime(start)));
		}

		if (isChunkable) {
			result = processImageChunkableUsingPdfTk(outputFile, true, perFilePageLimit);
		}

		return result;
	}

	/**
	 * Merges the listed PDF paths with PDFtk; any failure is wrapped in a RuntimeException naming
	 * the output path, so the method returns true or throws.
	 */
	@Override
	public boolean mergePdfFilesUsingPdfTk(List<String> inputFilePaths, String outputFilePath) {
		try {
			long start = System.currentTimeMillis();
			
			PDFtkHelper.mergePdfFilesUsingPdfTk(inputFilePaths, outputFilePath);

			if (log.isInfoEnabled()) {
				log.info(String.format("Merged images [noOfInputFiles=%s, outputFile=%s] successfully. Time spent is %s",
						inputFilePaths.size(), outputFilePath, ImageConversionHelper.getSpentTime(start)));
			}

			return true;
		} catch (Exception e) {
			throw new RuntimeException(String.format("Failed to merge files to file[%s]", outputFilePath), e);
		}
	}

	/**
	 * Returns false without calling PDFtk when the helper yields no paths.
	 */
	@Override
	public boolean mergePdfFilesFromPdfBeansUsingPdfTk(List<PdfBean> pdfBeans, String outputFilePath) {
		List<String> pdfFilePaths = ImageConversionHelper.getPdfFilePaths(pdfBeans);
		if (pdfFilePaths != null && !pdfFilePaths.isEmpty()) {
			return mergePdfFilesUsingPdfTk(pdfFilePaths, outputFilePath);
		}

		// return false when no valid file to merge
		return false;
	}

	/**
	 * Same steps as createBookmarkedPDF, except that the merge uses PDFtk and the flag chooses
	 * whether PDFBox or PDFtk writes the bookmarks into outputFile.
	 */
	@Override
	public boolean createBookmarkedPDFUsingPdfTk(List<PdfBean> pdfBeans, String outputFile, boolean usingPDFBoxToCreateBookmark) {
		try {
			long start = System.currentTimeMillis();
			if (log.isInfoEnabled()) {
				log.info(String.format("Start creating bookmarked PDF using PdfTk [noOfPdfBeans=%s, outputFile=%s]", pdfBeans.size(),
						outputFile));
			}

			// Build bookmark
			List<PdfBookmark> pdfBookmarks = buildPdfBookmark(pdfBeans);

			// Merge all PDF files first.
			List<String> pdfFilePaths = ImageConversionHelper.getPdfFilePaths(pdfBeans);

			String tempMergedFilePath = ImageConversionHelper.getTempFilePath() + ImageConversionConstants.EXT_PDF;
			mergePdfFilesUsingPdfTk(pdfFilePaths, tempMergedFilePath);

			// Write page data and bookmarks to discrete PDF
			File tempMergedFile = new File(tempMergedFilePath);

			try {
				if (usingPDFBoxToCreateBookmark) {
					PdfBoxUtil.writeBookmarkToFile(pdfBookmarks, tempMergedFile, outputFile);
				} else {
					PDFtkHelper.writeBookmarkToFileUsingPdfTk(pdfBookmarks, tempMergedFile, outputFile);
				}
			} finally {
				// Clean up, also when writing the bookmarks fails
				FileUtils.deleteQuietly(tempMergedFile);
			}

			if (log.isInfoEnabled()) {
				log.info(String.format(
						"Finished creating bookmarked PDF using PdfTk [noOfPdfBeans=%s, outputFile=%s] successfully. Time spent is %s",
						pdfBeans.size(), outputFile, ImageConversionHelper.getSpentTime(start)));
			}

			return true;
		} catch (Exception e) {
			throw new RuntimeException(String.format("Failed to create bookmarded pdf file [%s]", outputFile), e);
		}
	}

	@Override
	public int getPageCountUsingPDFBox(File pdfFile) {
		return PdfBoxUtil.getPageCountUsingPDFBox(pdfFile);
	}

	@Override
	public boolean splitImageIntoPageLimitChunksUsingPdfTk(File srcFile, int pageCount, int perFilePageLimit) {
		List<File> outputFiles = new ArrayList<File>();

		String outputArg = null;
		int pageFrom = 1; // PDF pages start from 1
		// pageThru starts one below the first page so that adding the limit gives the first
		// chunk's last page.
		int pageThru = 0;
		int chunkOn = 1;

		try {
			// Ranges are 1-based and inclusive. With 250 pages and a limit of 100 this yields
			// "1-100", "101-200" and "201-250" (clamped from 300) into chunks 1 to 3.
			while (pageFrom <= pageCount) {
				pageThru += perFilePageLimit;
				if (pageThru > pageCount) {
					pageThru = pageCount;
				}

				String pageRange = String.format("%d-%d", pageFrom, pageThru);
				outputArg = String.format("%s%d.%s", FilenameUtils.removeExtension(srcFile.getAbsolutePath()), chunkOn, FilenameUtils
						.getExtension(srcFile.getAbsolutePath()));
				File outputFile = new File(outputArg);
				outputFiles.add(outputFile);

				// This call throws a RuntimeException on failure, which the catch block below
				// turns into cleanup and a false result.
				extractPagesFromImageUsingPdfTk(srcFile, outputFile, pageRange);

				if (log.isInfoEnabled()) {
					log.info(String.format("Splitting %s to %s using PDFtk", srcFile.getAbsolutePath(), outputArg));
				}

				pageFrom += perFilePageLimit;
				chunkOn++;
			}

			return true;
		} catch (Exception e) {
			log.error("Unexpected error when splitting file [" + srcFile.getAbsolutePath() + "] using PDFTk", e);

			// Delete all created files when error happens
			for (File f : outputFiles) {
				FileUtils.deleteQuietly(f);
			}
			outputFiles.clear();

			return false;
		}
	}

	@Override
	public boolean extractPagesFromImageUsingPdfTk(File srcFile, File outputFile, String pageRange) {
		List<Integer> pageList = ImageConversionHelper.parsePageRange(pageRange);
		return extractPagesFromImageUsingPdfTk(srcFile, outputFile, pageList);
	}

	/**
	 * Unlike the GraphicsMagick variant, no page validation or frame offset is applied; PDFtk
	 * receives the list as given. Failures delete outputFile and are rethrown wrapped.
	 */
	@Override
	public boolean extractPagesFromImageUsingPdfTk(File srcFile, File outputFile, List<Integer> pageList) {
		try {
			if (!srcFile.exists()) {
				throw new Exception(String.format("File not found [%s]", srcFile));
			}

			if (!srcFile.isFile()) {
				throw new Exception(String.format("Not a file [%s]", srcFile));
			}

			if (log.isInfoEnabled()) {
				log.info(String.format("Start extracting image [srcFile=%s, outputFile=%s, pages=%s]", srcFile, outputFile, pageList.size()));
			}
			long start = Calendar.getInstance().getTime().getTime();

			PDFtkHelper.extractPagesFromImageUsingPdfTk(srcFile, outputFile, pageList);

			if (log.isInfoEnabled()) {
				log.info(String.format("Extracted image [srcFile=%s, outputFile=%s, pages=%s] successfully. Time spent is %s ", srcFile,
						outputFile, pageList, ImageConversionHelper.getSpentTime(start)));
			}

			return true;
		} catch (Exception e) {
			// Clean up on exception
			FileUtils.deleteQuietly(outputFile);

			throw new RuntimeException(String.format("Failed to extract image [srcFile=%s, outputFile=%s, pages=%s]", srcFile, outputFile,
					pageList.size()), e);
		}
	}

	/**
	 * Validates pages against a PDFtk count, then the helper writes outputFile from the beans.
	 * Failures delete outputFile and are rethrown wrapped in a RuntimeException.
	 */
	@Override
	public boolean extractPagesFromImageAndRotateIfNeededUsingPdfTk(File srcFile, File outputFile, List<PageInfoBean> pageInfoBeans) {
		try {
			if (!srcFile.exists()) {
				throw new Exception(String.format("File not found [%s]", srcFile));
			}

			if (!srcFile.isFile()) {
				throw new Exception(String.format("Not a file [%s]", srcFile));
			}

			if (log.isInfoEnabled()) {
				log.info(String.format("Start extracting image [srcFile=%s, outputFile=%s, pages=%s]", srcFile, outputFile,
						pageInfoBeans.size()));
			}
			long start = Calendar.getInstance().getTime().getTime();

			List<Integer> pageList = ImageConversionHelper.getPageListFromPageInfo(pageInfoBeans);

			int pageCount = PDFtkHelper.getPageCountUsingPdfTk(srcFile);

			validatePages(pageCount, pageList);

			PDFtkHelper.rotatePagesIfNeeded(srcFile, outputFile, pageInfoBeans);

			if (log.isInfoEnabled()) {
				log.info(String.format("Extracted image [srcFile=%s, outputFile=%s, pages=%s] successfully. Time spent is %s ", srcFile,
						outputFile, pageList, ImageConversionHelper.getSpentTime(start)));
			}

			return true;
		} catch (Exception e) {

			// Clean up on exception
			FileUtils.deleteQuietly(outputFile);

			throw new RuntimeException(String.format("Failed to extract image [srcFile=%s, outputFile=%s, pages=%s]", srcFile, outputFile,
					pageInfoBeans.size()), e);
		}
	}

	/**
	 * Renders only the first PDF page to a 24-bit colour PNG by running a Ghostscript command
	 * line. Any failure deletes the PNG and is rethrown wrapped.
	 */
	@Override
	public boolean convertPdfToPngUsingGhostScript(File pdfInputFile, File pngOutFile, int dpi) {
		try {
			if (!pdfInputFile.exists()) {
				throw new Exception(String.format("File not found [%s]", pdfInputFile));
			}

			if (!pdfInputFile.isFile()) {
				throw new Exception(String.format("Not a file [%s]", pdfInputFile));
			}

			String resolution = "";
			// A dpi of zero or less leaves out the -r option, so Ghostscript uses its own default
			// resolution.
			if (dpi > 0) {
				resolution = "-r" + dpi;
			}

			// Both paths are quoted in the command string, so paths containing spaces stay single
			// arguments.
			String commandTemplate = "gs -sDEVICE=png16m -dBATCH -dNOPAUSE -dFirstPage=1 -dLastPage=1 -sOutputFile=\"%s\" %s \"%s\" ";

			String command = String.format(commandTemplate, pngOutFile.getAbsolutePath(), resolution, pdfInputFile.getAbsolutePath());
			RuntimeUtil.executeCommand(command);

			return true;
		} catch (Exception e) {
			// Clean up on exception
			FileUtils.deleteQuietly(pngOutFile);

			throw new RuntimeException(String.format("Failed to covert PDF image using GhostScript [srcFile=%s, outputFile=%s]", pdfInputFile,
					pngOutFile), e);
		}
	}

	/**
	 * Returns the "WIDTHxHEIGHT" text that identify reports for one page, or null when no line
	 * matches or any error occurs; errors are logged, not thrown.
	 */
	@Override
	public String getPageSizeUsingGM(File srcFile, int pageNumber) {
		long start = System.currentTimeMillis();

		// Because the leading .* is greedy, the match is the rightmost whitespace-preceded WxH
		// that is followed by "+" or "/", e.g. " 2550x3300+0+0" yields "2550x3300".
		Pattern p = Pattern.compile(".*\\s(([\\d]+)[x]([\\d]+))[/+].*");

		try {
			// GM page index start from 0
			int formattedPageNumber = pageNumber - 1;
			// Page numbers are 1-based for callers; 0 or negative values are clamped to the first
			// frame, so page 3 becomes "file[2]" and page 0 becomes "file[0]".
			formattedPageNumber = formattedPageNumber < 0 ? 0 : formattedPageNumber;

			String formattedSrcFile = String.format("%s[%d]", srcFile.getAbsolutePath(), formattedPageNumber);

			// Preparing the identify operation
			GMOperation gmOp = new GMOperation();

			gmOp.addImage();

			IdentifyCmd identifyCmd = new IdentifyCmd(true);

			// Collect the command output.
			ArrayListOutputConsumer outputConsumer = new ArrayListOutputConsumer();
			identifyCmd.setOutputConsumer(outputConsumer);

			// Now we can run the operation
			doProcess(gmOp, identifyCmd, formattedSrcFile);

			ArrayList<String> output = outputConsumer.getOutput();
			for (String string : output) {
				Matcher m = p.matcher(string);
				if (m.matches()) {

					if (log.isInfoEnabled()) {
						log.info(String.format("Got page size for [srcFile=%s, pageNumber=%s] successfully. Time spent is %s", srcFile,
								pageNumber, ImageConversionHelper.getSpentTime(start)));
					}
					// The first matching output line decides the result.
					return m.group(1);
				}
			}

		} catch (Exception e) {
			log.error(String.format("Failed to get page size for [srcFile=%s, pageNumber=%s]", srcFile, pageNumber), e);
		}

		return null;
	}

	/**
	 * Flattens a PDF with a PDFtk command line. If anything fails, it falls back to copying the
	 * unflattened input to outPdfFile, and throws only when that copy also fails.
	 */
	@Override
	public void flattenPdf(File inPdfFile, File outPdfFile) {
		long start = System.currentTimeMillis();

		try {
			// A null or missing input throws inside the try block, so it goes through the fallback
			// too; the copy then fails and the second RuntimeException is thrown.
			if (inPdfFile == null || !inPdfFile.exists()) {
				throw new RuntimeException("Source file does not exist: " + inPdfFile);
			}

			String flattenPdfCommand = PDFtkHelper.buildFlattenPdfCommand(inPdfFile, outPdfFile);
			RuntimeUtil.executeCommand(flattenPdfCommand);
			if (log.isInfoEnabled()) {
				log.info(String.format("Flatten file [inPdfFile=%s, outPdfFile=%s] successfully. Time spent is %s",
						inPdfFile.getAbsolutePath(), outPdfFile.getAbsolutePath(), ImageConversionHelper.getSpentTime(start)));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(String.format("Failed to flatten pdf/attempt revert to non-flattened pdf [inPdfFile=%s, outPdfFile=%s]", inPdfFile,
						outPdfFile), e);
			}

			// Cleanup on exception
			FileUtils.deleteQuietly(outPdfFile);

			try {
				FileUtils.copyFile(inPdfFile, outPdfFile);
				if (log.isInfoEnabled()) {
					log.info(String.format("Reverted to non-flatten pdf [inPdfFile=%s, outPdfFile=%s] successfully.",
							inPdfFile.getAbsolutePath(), outPdfFile.getAbsolutePath()));
				}
			} catch (Exception e1) {
				// Cleanup on exception
				FileUtils.deleteQuietly(outPdfFile);
				throw new RuntimeException(String.format("Failed to revert to non-flattened pdf [inPdfFile=%s, outPdfFile=%s]", inPdfFile,
						outPdfFile), e1);
			}
		}
	}

	/**
	 * Returns the frame index of the first frame reported by identify, or 0 when none is found.
	 */
	protected int getStartFrameIndex(File srcFile) {

		// Same line pattern as getPageCount, but the captured bracket number is returned from the
		// first matching line, e.g. "scan.tif[3] ..." gives 3.
		Pattern p = Pattern.compile(".+\\..+\\[([0-9]+)\\].+");

		// Stays 0 when no line has a bracketed index, such as a single-page file, and when
		// identify fails; the error is only logged.
		int startFrameIndex = 0;

		try {
			GMOperation gmOp = new GMOperation();
			gmOp.addImage();

			IdentifyCmd identify = new IdentifyCmd(true);

			// Collect the command output.
			ArrayListOutputConsumer outputConsumer = new ArrayListOutputConsumer();
			identify.setOutputConsumer(outputConsumer);

			// Now we can run the operation
			doProcess(gmOp, identify, srcFile.getAbsolutePath());

			ArrayList<String> output = outputConsumer.getOutput();
			for (String string : output) {
				Matcher m = p.matcher(string);
				if (m.matches()) {
					startFrameIndex = Integer.valueOf(m.group(1));
					break;
				}
			}

		} catch (Exception e) {
			log.error(String.format("Failed to get start frame index for [srcFile=%s]", srcFile), e);
		}

		return startFrameIndex;
	}

}
