/*
 * Eagerly built singleton that holds one shared instance each of three converter implementations,
 * handed out by getter, so all callers of a getter share the same converter object and any state
 * it keeps.
 */
package com.lanmeza.image.converter;

public class ImageConverterFactory {
	private IImageConverter  noParamsConverter = new NoParamsConverter();
	private IImageConverter  compressConverter = new BaseImageConverter();
	private IImageConverter  exporterConverter = new ExporterConverter();
	
	private static ImageConverterFactory instance = new ImageConverterFactory();
	
	private ImageConverterFactory() {
		
	}
	
	public static ImageConverterFactory getInstance() {
		return instance;
	}
	
	public IImageConverter getNoParamsConverter() {
		return noParamsConverter;
	}
	
	public IImageConverter getCompressConverter() {
		return compressConverter;
	}
	
	public IImageConverter getExporterConverter() {
		return exporterConverter;
	}
	
	
}
