/*
 * Holds the string and number constants used by the converters: accepted format and source-type
 * values, file suffixes and extensions, directory names, and densities.
 */
package com.lanmeza.image.converter;

public interface ImageConversionConstants {
    interface Format {
        /**
         * These three strings are the only values ImageConversionBean.setFormat accepts, matched
         * ignoring case.
         */
        String BLACK_WHITE = "B/W";
        String COLOR = "Color";
        String BOTH = "Both";
    }

    interface SourceType {
        String CLIENT_DIR = "ClientDirectory";
        String LOAN_DIR = "LoanDirectory";
        String SINGLE_FILE = "SingleFile";
    }

    String SUFFIX_BLACKWHITE = "_b";
    String SUFFIX_COLOR = "_c";
    String DONE_SUFFIX = "_Done.txt";
    String ERROR_SUFFIX = "_Error.txt";

    String EXT_TIFF = ".tiff";
    String EXT_PDF = ".pdf";
    String EXT_INFO = ".info";

    String OUTPUT_DIR = "output";
    String PROCESSED_DIR = "processed";
    String ERROR_DIR = "error";

    /**
     * ExporterConverter reads input at 200 and sets 72 only when writing PDF output.
     */
    int DEFAULT_DENSITY_INPUT = 200;
    int DEFAULT_DENSITY_OUTPUT = 72;
}
