/*
 * BaseImageConverter variant whose operations are plain GraphicsMagick operations, whatever the
 * colour flag.
 */
package com.lanmeza.image.converter;

import org.im4java.core.GMOperation;
import org.im4java.core.Operation;

public class NoParamsConverter  extends BaseImageConverter {

	@Override
	protected Operation newOperation(boolean isColor) {
		return new GMOperation();
	}
}
