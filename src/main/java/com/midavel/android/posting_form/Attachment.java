/*
 * Turns a posting-form attachment into one immutable value with a data URI, identifiers, a file
 * name, a type, and a thumbnail that is either a preview image or a file-type icon. There are two
 * sources: server JSON (initial form data or disk files) and a file the user picked locally. The
 * icon lookup for JSON attachments uses a static extension-to-drawable map. sharedInit must fill
 * that map before any JSON attachment without a preview or icon URL is built.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.facebook.common.util.UriUtil;
import com.googlecode.totallylazy.Option;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Attachment {
	public final Source source;
	public final JSONObject originalJson;

	public final Option<Uri> dataUri;
	public final Option<String> id, objectId;
	public final String filename, type;
	public final long length;
	public final boolean isLocalFile;
	public final Uri thumbnailUri;
	public final ThumbnailType thumbnailType;

	/**
	 * Package-private and empty by default; setOnClickListener replaces it after construction, so
	 * it is the only mutable field.
	 */
	Option<View.OnClickListener> onClickListener = Option.none();

	/**
	 * Filled once by sharedInit and shared by every instance; it stays null until then.
	 */
	private static Map<String, Integer> filetypeIcons;

	private Attachment(Source source, JSONObject json) throws JSONException {
		this.source = source;
		this.originalJson = json;

		// The key "url" wins over "URL". The value may be a plain string or a nested object with
		// its own url/URL key. Any other value leaves the string empty, and dataUri is then none.
		String dataUrl = "";
		Object urlValue = originalJson.has("url") ? originalJson.opt("url") : originalJson.opt("URL");
		if (urlValue instanceof JSONObject) {
			JSONObject urlObject = (JSONObject) urlValue;
			dataUrl = urlObject.optString("url", urlObject.optString("URL"));
		} else if (urlValue instanceof String) {
			dataUrl = (String) urlValue;
		}

		this.dataUri = dataUrl.isEmpty() ? Option.none() : Option.some(Uri.parse(UrlRecognizer.getFinalURL(dataUrl)));

		// The lowercase key is tried first and the uppercase one only when it is absent; the same
		// pattern is used for the name just below.
		this.id = Option.option(originalJson.optString("id", null)).orElse(Option.option(originalJson.optString("ID", null)));
		this.objectId = Option.option(originalJson.optString("objectId", null));

		Option<String> visibleFilename = Option.option(originalJson.optString("name", null))
				.orElse(Option.option(originalJson.optString("NAME", null)));

		// This constructor requires a "name" or "NAME" key, because get() on an empty Option gives
		// no value.
		this.filename = visibleFilename.get();
		this.length = -1; //неизвестно, не используется из json
		this.type = originalJson.optString("type");
		this.isLocalFile = false;

		// A preview image URL makes the thumbnail a PREVIEW. Without one, the code falls back to
		// iconUrl, then IMAGE, then a built-in icon chosen by type, and all of these are ICONs.
		String previewFilename = originalJson.optString("previewImageUrl");
		Uri previewUri;
		if (previewFilename.isEmpty()) {
			this.thumbnailType = ThumbnailType.ICON;

			String thumbnail = originalJson.optString("iconUrl", originalJson.optString("IMAGE"));
			if (thumbnail.isEmpty()) {
				// Here "type" must be present, since getString throws JSONException when it is
				// missing. For example, type "pdf" picks the mapped drawable if "pdf" is a key,
				// otherwise the unknown-file icon.
				String extension = originalJson.getString("type");

				previewUri = UriUtil.getUriForResourceId(
						filetypeIcons.containsKey(extension) ? filetypeIcons.get(extension) : R.drawable.filetype_icon_unknown
				);
			} else {
				previewUri = Uri.parse(UrlRecognizer.getFinalURL(thumbnail));
			}
		} else {
			this.thumbnailType = ThumbnailType.PREVIEW;
			previewUri = Uri.parse(UrlRecognizer.getFinalURL(previewFilename));
		}

		// If previewUri is null, the thumbnail becomes the generic unknown-file drawable.
		this.thumbnailUri = Option.option(previewUri).getOrElse(UriUtil.getUriForResourceId(R.drawable.filetype_icon_unknown));
	}

	/**
	 * For a local file, the file itself serves as both data and thumbnail. The type is the
	 * extension, so "photo.jpg" gives "jpg". The length is read from disk, while JSON attachments
	 * always report -1.
	 */
	private Attachment(File file, String id) {
		Uri uri = Uri.fromFile(file);

		this.source = Source.USER;
		this.originalJson = null;

		this.dataUri = Option.some(uri);
		this.id = Option.some(id);
		this.objectId = Option.none();
		this.filename = file.getName();
		this.length = file.length();
		this.type = FilenameUtils.getExtension(filename);
		this.isLocalFile = true;

		this.thumbnailUri = uri;
		this.thumbnailType = ThumbnailType.PREVIEW;
	}

	/**
	 * Only the first call loads the map; later calls keep it, whatever context they pass.
	 */
	public static void sharedInit(Context context) {
		if (Attachment.filetypeIcons == null)
			Attachment.filetypeIcons = loadBuiltinFiletypeIcons(context);
	}

	public static Attachment fromLocalFile(File file, String id) {
		return new Attachment(file, id);
	}

	public static Attachment fromBxDisk(JSONObject filejson) throws JSONException {
		return new Attachment(Source.BXDISK, filejson);
	}

	public static Attachment fromInitialData(JSONObject originalJson) throws JSONException {
		return new Attachment(Source.INITIAL_DATA, originalJson);
	}

	public void setOnClickListener(Option<View.OnClickListener> listener) {
		this.onClickListener = listener;
	}

	public enum Source {INITIAL_DATA, USER, BXDISK}
	public enum ThumbnailType {ICON, PREVIEW}

	/**
	 * Each element child of the parsed raw XML maps its "name" attribute to the drawable named by
	 * its "icon" attribute in this package. getIdentifier yields 0 when no resource has that name.
	 */
	private static Map<String, Integer> loadBuiltinFiletypeIcons(Context context) {
		Map<String, Integer> iconsMap = new HashMap<>();

		Resources resources = context.getResources();
		Node doc = Utils.readXmlDocument(resources.openRawResource(R.raw.file_type_icons)).get();
		NodeList nodes = doc.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				int resourceId = resources.getIdentifier(
						node.getAttributes().getNamedItem("icon").getTextContent(),
						null, context.getPackageName()
				);

				iconsMap.put(node.getAttributes().getNamedItem("name").getTextContent(), resourceId);
			}
		}

		return iconsMap;
	}
}
