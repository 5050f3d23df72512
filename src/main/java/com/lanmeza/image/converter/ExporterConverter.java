/*
 * Sets up GraphicsMagick operations that read input at the default input density. Output gets the
 * lower output density only when the target path ends in the PDF extension.
 */
package com.lanmeza.image.converter;

import java.io.File;

import org.im4java.core.GMOperation;
import org.im4java.core.Operation;

public class ExporterConverter extends BaseImageConverter {

    @Override
    protected Operation newOperation(final boolean isColor) {
        final GMOperation gmOp = new GMOperation();
        gmOp.density(ImageConversionConstants.DEFAULT_DENSITY_INPUT);
        return gmOp;
    }

    @Override
    protected void setOutputDensity(final Operation gmOp, final File outputFile) {
        // Lower-casing the path lets a name such as REPORT.PDF match too.
        if (outputFile.getAbsolutePath().toLowerCase().endsWith(ImageConversionConstants.EXT_PDF)) {
            ((GMOperation) gmOp).density(ImageConversionConstants.DEFAULT_DENSITY_OUTPUT);
        }
    }
}
