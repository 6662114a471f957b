/*
 * Entry in AppState.fontList: a font with its sample text and enabled flag.
 */
package com.belritia.common.font;

public class FontItem {

	public int id;
	public String fontName;
	public String sampleText;
	public boolean enabled;

	public FontItem(int id, String fontName, String sampleText, boolean enabled) {
		this.id = id;
		this.fontName = fontName;
		this.sampleText = sampleText;
		this.enabled = enabled;
	}
}
