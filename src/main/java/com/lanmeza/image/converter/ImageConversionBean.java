/*
 * Holds the settings for one conversion run: the source and its kind, which color format to
 * produce, chunking and page limits, and how the output is named and placed. Every member is a
 * plain accessor except setFormat, which checks and normalizes its input. Source type defaults to
 * the client directory and format defaults to Both.
 */
package com.lanmeza.image.converter;

import java.io.File;
import java.io.Serializable;

public class ImageConversionBean implements Serializable {

  /**
   * A fixed value lets instances serialized before a compatible change to this class still be
   * read.
   */
  private static final long serialVersionUID = 4303120877899391577L;
  private String sourcePath;
  private File source;
  /**
   * Stays CLIENT_DIR unless setSourceType is called. The setter does no checking, so any string is
   * accepted.
   */
  private String sourceType = ImageConversionConstants.SourceType.CLIENT_DIR;
  private int noOfThreads;
  /**
   * Reads Both until setFormat is called.
   */
  private String format = ImageConversionConstants.Format.BOTH;
  private boolean isChunkable;
  private int maxPageCount;
  private String pageRange;
  private String outputFileName;
  private boolean takeLastDirAsOutputFileName;
  private boolean takeBaseOfInputFileAsOutputFileName;
  private boolean organizeOutputByLoanNumber = false;
  private String fileExtension;

  public int getNoOfThreads() {
    return noOfThreads;
  }

  public void setNoOfThreads(int noOfThreads) {
    this.noOfThreads = noOfThreads;
  }

  public String getFormat() {
    return format;
  }

  /**
   * Values are matched against the three Format constants ignoring case, and the constant itself
   * is stored, so "b/w" becomes "B/W". Any other value, null included, throws and leaves the old
   * format in place.
   */
  public void setFormat(String format) {
    if (ImageConversionConstants.Format.BLACK_WHITE.equalsIgnoreCase(format)) {
      this.format = ImageConversionConstants.Format.BLACK_WHITE;
    } else if (ImageConversionConstants.Format.COLOR.equalsIgnoreCase(format)) {
      this.format = ImageConversionConstants.Format.COLOR;
    } else if (ImageConversionConstants.Format.BOTH.equalsIgnoreCase(format)) {
      this.format = ImageConversionConstants.Format.BOTH;
    } else {
      throw new RuntimeException("Invalid format value found [" + format + "]");
    }
  }

  /**
   * The accessor pair is named isChunk/setChunk, so bean tools see a property called chunk rather
   * than chunkable.
   */
  public boolean isChunk() {
    return isChunkable;
  }

  public void setChunk(boolean isChunkable) {
    this.isChunkable = isChunkable;
  }

  public int getMaxPageCount() {
    return maxPageCount;
  }

  /**
   * No range check is done here. An unset value reads 0.
   */
  public void setMaxPageCount(int maxPageCount) {
    this.maxPageCount = maxPageCount;
  }

  public String getPageRange() {
    return pageRange;
  }

  /**
   * Stored exactly as given, with no parsing or validation.
   */
  public void setPageRange(String pageRange) {
    this.pageRange = pageRange;
  }

  public boolean isTakeLastDirAsOutputFileName() {
    return takeLastDirAsOutputFileName;
  }

  public void setTakeLastDirAsOutputFileName(boolean takeLastDirAsOutputFileName) {
    this.takeLastDirAsOutputFileName = takeLastDirAsOutputFileName;
  }

  public boolean isTakeBaseOfInputFileAsOutputFileName() {
    return takeBaseOfInputFileAsOutputFileName;
  }

  public void setTakeBaseOfInputFileAsOutputFileName(boolean takeBaseOfInputFileAsOutputFileName) {
    this.takeBaseOfInputFileAsOutputFileName = takeBaseOfInputFileAsOutputFileName;
  }

  public File getSource() {
    return source;
  }

  public void setSource(File source) {
    this.source = source;
  }

  public String getSourceType() {
    return sourceType;
  }

  public void setSourceType(String sourceType) {
    this.sourceType = sourceType;
  }

  public String getSourcePath() {
    return sourcePath;
  }

  public void setSourcePath(String sourcePath) {
    this.sourcePath = sourcePath;
  }

  public String getOutputFileName() {
    return outputFileName;
  }

  public void setOutputFileName(String outputFileName) {
    this.outputFileName = outputFileName;
  }

  public boolean isOrganizeOutputByLoanNumber() {
    return organizeOutputByLoanNumber;
  }

  public void setOrganizeOutputByLoanNumber(boolean organizeOutputByLoanNumber) {
    this.organizeOutputByLoanNumber = organizeOutputByLoanNumber;
  }

  public String getFileExtension() {
    return fileExtension;
  }

  public void setFileExtension(String fileExtension) {
    this.fileExtension = fileExtension;
  }
}
