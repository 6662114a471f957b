/*
 * Process-wide static state: app uid and key, the font list and the selected font index.
 */
package com.belritia.common;

import com.belritia.common.font.FontItem;

import java.util.ArrayList;
import java.util.List;

public class AppState {

	public enum AppMode {
		ISOKRATIS
	}

	public static String appUid;
	public static String appKey;

	public static List<FontItem> fontList = new ArrayList<>();
	public static int fontSelected;
}
