/*
 * Maps a file extension to the drawable of its icon. The XML table in R.raw.file_type_icons is
 * read the first time an icon is asked for, then kept in a static map that all later lookups
 * share.
 */
package com.midavel.android.disk_uploading;

import android.content.res.Resources;
import android.support.annotation.DrawableRes;

import com.midavel.android.R;
import com.midavel.android.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * File icons of the disk screens, from the same extension table as the posting form's
 * attachments (R.raw.file_type_icons).
 */
public class SharingUtils
{
	/**
	 * Stays null until the first lookup; loadIcons fills it under the class lock.
	 */
	private static Map<String, Integer> iconsByExtension;

	private SharingUtils()
	{
	}

	@DrawableRes
	public static int getFileIconResIdFromExtension(Resources resources, String extension)
	{
		// A null extension looks up the "" key, and Locale.US lower-casing lets "PDF" match "pdf".
		Integer resId = loadIcons(resources).get(extension == null ? "" : extension.toLowerCase(Locale.US));
		// getIdentifier gives 0 for an icon name it cannot resolve, so both missing and unresolved
		// entries fall back to the unknown icon.
		return resId != null && resId != 0 ? resId : R.drawable.filetype_icon_unknown;
	}

	private static synchronized Map<String, Integer> loadIcons(Resources resources)
	{
		if (iconsByExtension == null) {
			iconsByExtension = new HashMap<>();
			// Icon names are resolved in the package that holds the app's own drawables.
			String packageName = resources.getResourcePackageName(R.drawable.filetype_icon_unknown);
			for (Element root : Utils.readXmlDocument(resources.openRawResource(R.raw.file_type_icons))) {
				NodeList nodes = root.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					// Skips the text and whitespace nodes between the type elements.
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element type = (Element) node;
						// If two entries share a name, the later one wins.
						iconsByExtension.put(type.getAttribute("name"),
								resources.getIdentifier(type.getAttribute("icon"), null, packageName));
					}
				}
			}
		}
		return iconsByExtension;
	}
}
