/*
 * Checks how ImageConversionHelper plans a run's output from an ImageConversionBean. Covered are
 * the output file and its "_Done.txt" marker, the client id, product id and loan number taken from
 * folder names, and the colour suffix. Format parsing, page-range parsing and how page lists
 * become GraphicsMagick frame arguments are checked too. Each test builds its own beans and
 * nothing is shared between them.
 */
package com.lanmeza.image.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.im4java.core.GMOperation;
import org.junit.Test;

/**
 * Planning a conversion run's output from an ImageConversionBean.
 */
public class ImageConversionHelperTest {

    /**
     * Only the source is set; every other setting stays at the bean's default, which the folder
     * case relies on.
     */
    private ImageConversionBean bean(String source) {
        ImageConversionBean bean = new ImageConversionBean();
        bean.setSource(new File(source));
        return bean;
    }

    /**
     * Calls the helpers in the order a run would: output root, client/loan path, then the file
     * under them.
     */
    private File outputFile(ImageConversionBean bean) {
        String root = ImageConversionHelper.getRootDirForOutput(bean).getPath();
        return ImageConversionHelper.getOutputFile(bean, root, ImageConversionHelper.getClientLoanPath(bean));
    }

    @Test
    public void planSingleFile() {
        ImageConversionBean bean = bean("/data/in/scan.tif");
        bean.setSourceType(ImageConversionConstants.SourceType.SINGLE_FILE);
        bean.setTakeBaseOfInputFileAsOutputFileName(true);
        bean.setFileExtension(".pdf");
        File out = outputFile(bean);
        // With the input's base name taken, the output sits beside the source with the extension
        // swapped, so scan.tif becomes scan.pdf. The done marker is that base plus "_Done.txt".
        assertEquals(new File("/data/in/scan.pdf"), out);
        assertEquals("/data/in/scan_Done.txt", ImageConversionHelper.buildOutputDoneFilePath(bean, out));
        // The source folder "in" carries no client number, so the id is 0.
        assertEquals(0, ImageConversionHelper.getClientId(bean));

        // A given name may not lead out of the output folder.
        bean.setTakeBaseOfInputFileAsOutputFileName(false);
        bean.setOutputFileName("../elsewhere/name");
        // Only the last part "name" of "../elsewhere/name" is kept, so the file stays in /data/in
        // with the configured extension.
        assertEquals(new File("/data/in/name.pdf"), outputFile(bean));
    }

    @Test
    public void planClientLoanFolder() {
        ImageConversionBean bean = bean("/data/in/12.34_ak/12345-678");
        File out = outputFile(bean);
        // With defaults the output goes under /data/output, keeps the client folder "12.34_ak",
        // and is named by the loan number "12345", the part before the hyphen, with ".tiff".
        assertEquals(new File("/data/output/12.34_ak/12345.tiff"), out);
        assertEquals("/data/output/12.34_ak/12345_Done.txt", ImageConversionHelper.buildOutputDoneFilePath(bean, out));

        bean.setOrganizeOutputByLoanNumber(true);
        bean.setTakeLastDirAsOutputFileName(true);
        bean.setFileExtension(".pdf");
        out = outputFile(bean);
        // Organizing by loan number adds a subfolder named after the full last folder "12345-678",
        // which also names the file. The done marker stays one level up, in the client folder.
        assertEquals(new File("/data/output/12.34_ak/12345-678/12345-678.pdf"), out);
        assertEquals("/data/output/12.34_ak/12345-678_Done.txt", ImageConversionHelper.buildOutputDoneFilePath(bean, out));

        // "12.34" splits into client 12 and product 34. A folder without that pattern, such as
        // "misc", gives client 0.
        assertEquals(12, ImageConversionHelper.getClientId(bean));
        assertEquals(34, ImageConversionHelper.getClientProductId(bean));
        assertEquals(0, ImageConversionHelper.getClientId(bean("/data/in/misc/12345")));
        assertEquals("12345", ImageConversionHelper.getLoanNumber(new File("12345-678")));
        // "-678" starts with the hyphen, so the whole name is returned rather than an empty loan
        // number.
        assertEquals("-678", ImageConversionHelper.getLoanNumber(new File("-678")));
    }

    @Test
    public void colourSuffixAndFormat() {
        // Colour output gets "_c" before the extension. A name already ending in "_b" is left
        // unchanged when colour is off.
        assertEquals(new File("/out/12345_c.pdf"), ImageConversionHelper.enforceFilename(new File("/out/12345.pdf"), true));
        assertEquals(new File("/out/12345_b.pdf"), ImageConversionHelper.enforceFilename(new File("/out/12345_b.pdf"), false));

        ImageConversionBean bean = new ImageConversionBean();
        bean.setFormat("color");
        assertEquals(ImageConversionConstants.Format.COLOR, bean.getFormat());
        try {
            // An unknown format throws and leaves the previously set COLOR in place.
            bean.setFormat("grey");
            fail("an unknown format was taken");
        } catch (RuntimeException expected) {
            assertEquals(ImageConversionConstants.Format.COLOR, bean.getFormat());
        }
    }

    @Test
    public void parsePageRange() {
        // Parts keep their input order. A descending range such as "9-7" expands downward to 9, 8,
        // 7, and a blank string gives an empty list.
        assertEquals(Arrays.asList(1, 3, 4, 5, 9, 8, 7), ImageConversionHelper.parsePageRange("1, 3-5, 9-7"));
        assertEquals(0, ImageConversionHelper.parsePageRange(" ").size());
        // A range with two hyphens and a non-number are both refused with a RuntimeException.
        for (String bad : new String[] { "1-2-3", "1, x" }) {
            try {
                ImageConversionHelper.parsePageRange(bad);
                fail("bad range taken: " + bad);
            } catch (RuntimeException expected) {
                // refused
            }
        }
    }

    @Test
    public void frameArgumentsStartAtTheFirstFrameIndex() {
        String path = new File("/in/ab.tif").getAbsolutePath();
        GMOperation op = new GMOperation();
        // Consecutive pages are merged into one bracket range: 6, 7, 8 become "[6-8]" and 15
        // stands alone. With the last argument 1, the page numbers appear unchanged in the
        // brackets.
        ImageConversionHelper.buildFilePathForPageRange(op, new File(path), Arrays.asList(6, 7, 8, 15), 1);
        assertEquals(Arrays.asList(path + "[6-8]", path + "[15]"), op.getCmdArgs());

        op = new GMOperation();
        ImageConversionHelper.buildFilePathFromPageInfo(op, new File(path),
                Arrays.asList(new PageInfoBean(5, "90"), new PageInfoBean(6, "90"), new PageInfoBean(7, "0")), 1);
        // Consecutive pages with the same rotation share one "-rotate" and one range: pages 5 and
        // 6 at "90" give "-rotate -90.0" and "[5-6]". Page 7 at "0" still gets its own "-rotate
        // -0.0". The angle is written negated as a double.
        assertEquals(Arrays.asList("-rotate", "-90.0", path + "[5-6]", "-rotate", "-0.0", path + "[7]"), op.getCmdArgs());
    }
}
