/*
 * Defines shared string keys for the file path, dimension and quality parameters.
 */
package com.zoho.zos.commons.preview;

public class PreviewParam {
    public static final String FILE_PATH= "filepath";
    public static final String DIMENSION = "dimension";
    public static final String QUALITY = "quality";
}
