/*
 * Turns a URL string into a final URL string and a parsed java.net.URL, and records three flags:
 * whether it carried the click marker, whether it points into the mobile app, and whether it
 * parsed. The constructor does all the work. Local and app schemes are kept almost as they are.
 * Other strings are resolved against a base URL's protocol, host and port, then checked against
 * the activity's app folder, encoded and cleared of extra slashes. get(url) caches one result per
 * string and resolves against mPref's server, so init must run before it. A static Cordova
 * Whitelist is shared by the static methods and replaced by setWhiteList and clearCache.
 */
package com.midavel.android.helpers;

import android.net.Uri;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.Utils;
import com.midavel.android.net.NetUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.Whitelist;

/**
 * <b>Class that provides recognizing and properly handling .
 *   URL and because of this it has very important and frequent method - <i>get()</i></b>
 *
 */

public class UrlRecognizer {
	
	/**
	 * Group 1 is the text before the first '?' and group 2 the query up to any later '?'.
	 */
	public static final Pattern URL_QUERY = Pattern.compile("([^?]*)\\?([^?]*)");
	
	public static final Pattern EMBEDDED_SCRIPT_URL_PATTERN = Pattern.compile("__deviceload__/([^?]*)");
	public static final Pattern OFFLINE_PROTOCOL_PATTERN = Pattern.compile("bxlocal://([^?]*)");
	public static final Pattern BUNDLE_PROTOCOL_PATTERN = Pattern.compile("bundle://([^?]*)");
	public static final Pattern BXFILE_PROTOCOL_PATTERN = Pattern.compile("bxfile://([^?]*)");
	public static final String BXFILE_PROTOCOL = "bxfile://";
	/** Null if UrlRecognizer is not initialized. */
	private static AppActivity activity;
	/**
	 * Stays null until setWhiteList runs, so isUrlWhiteListed returns false before then.
	 */
	private static Whitelist whitelist;

	// Здесь же используется getServer()
	public static Pref mPref = null;
	
	/**
	 * Keyed by the raw url string, so two spellings of the same address get separate entries.
	 */
	private static final Map<String, UrlRecognizer> urlRecognizerCache = new HashMap<String, UrlRecognizer>();

	public static void init(AppActivity activity, Pref mPref)
	{
		UrlRecognizer.activity = activity;
		UrlRecognizer.mPref = mPref;
	}

	public static String handleKnownProtocols(String srcUrl){
		String processedUrl = srcUrl;
		Matcher m = BXFILE_PROTOCOL_PATTERN.matcher(processedUrl);
		if (m.find()){
			processedUrl = m.group(1);
			m = URL_QUERY.matcher(processedUrl);
			try{
				processedUrl = "file:///" + URLDecoder.decode(m.find() ? m.group(1) : processedUrl, "UTF-8");
			}catch (UnsupportedEncodingException e){
				e.printStackTrace();
				// If decoding fails, the untouched source string is returned.
				processedUrl = srcUrl;
			}
		}
		return processedUrl;
	}
	
	private boolean isValid = true;
    /**
     * This list matches about, tel and mailto only with "//", while the branch below accepts
     * "about:", "tel:" and "mailto:" without them. http and https count as known here but still go
     * through base resolution.
     */
    public final boolean hasKnownProtocol;
	private boolean validMobileAppUrl;
	private URL objUrl;
	private boolean isClick = false;
	private String finalUrl = "";
	
	private UrlRecognizer(String url, URL baseUrl)
	{
		hasKnownProtocol = (url.startsWith("file://")
				|| url.startsWith("gap://")
				|| url.startsWith("about://")
				|| url.startsWith("skype://")
				|| url.startsWith("tel://")
				|| url.startsWith("mailto://")
				|| url.startsWith("http://")
				|| url.startsWith("https://")
				|| url.startsWith("localscript://")
				|| url.startsWith("bxlocal://")
				|| url.startsWith("bundle://")
				|| url.startsWith(BXFILE_PROTOCOL));

		// These schemes skip base resolution, encoding and slash cleanup. If java.net.URL rejects
		// one of them, objUrl stays null while isValid stays true.
		if(url.startsWith("file://") || url.startsWith("gap://") || url.startsWith("about:")
				|| url.startsWith("skype:") || url.startsWith("tel:") || url.startsWith("mailto:")
				|| url.startsWith("localscript://")
                || url.startsWith("bxlocal://")
				|| url.startsWith("bundle://")
				|| url.startsWith(BXFILE_PROTOCOL))
		{
			finalUrl = Uri.parse(url).toString();

			// The marker is stripped from the raw url, which replaces the Uri-parsed form.
			if (url.contains("__bx_android_click_detect__")) {
				finalUrl = trimAndroidClickDetector(url);
				isClick = true;
			}

            if (url.startsWith("bxlocal://") || url.contains("__bxoffline__")
					|| url.startsWith("bundle://") || url.contains("__bundle__")
					|| url.startsWith(BXFILE_PROTOCOL)) {
                validMobileAppUrl = true;
            }

			if(url.startsWith("localscript://")) {
				String name = url.substring(14);
				finalUrl = "file:///android_asset/scripts/" + name;
			}
			try { objUrl = new URL(finalUrl); }
			catch (MalformedURLException e) { e.printStackTrace(); }

			return;
		}
		
		if (baseUrl != null && (url.length() < 6 || !url.substring(0, 4).equalsIgnoreCase("http")))
		{
			finalUrl = baseUrl.getProtocol()+"://"+baseUrl.getHost();
			if(baseUrl.getPort() != -1 && baseUrl.getPort() != baseUrl.getDefaultPort())
				finalUrl = finalUrl+":"+Integer.toString(baseUrl.getPort());
			finalUrl = Uri.parse(finalUrl+"/"+url).toString();
		}
		else finalUrl = Uri.parse(url).toString();

		if(finalUrl.contains("__bx_android_click_detect__"))
		{
			finalUrl = trimAndroidClickDetector(finalUrl);
			isClick = true;
		}

		// With no base URL, validMobileAppUrl stays false.
		if (baseUrl != null) {
			try {
				URL myUrl = new URL(finalUrl);
				// activity comes from init. If init has not run, this throws a
				// NullPointerException.
				String mobileAppFolder = activity.getMobileAppFolder();
				List<String> urlSegs = Uri.parse(finalUrl).getPathSegments();
				// Prefix check: the folder "mobile/app" splits into [mobile, app], which matches
				// the first two segments of /mobile/app/index.html.
				String[] mobileAppSegs = mobileAppFolder.split("/+");

				boolean isMobileAppUrl = true;
				if (mobileAppSegs.length <= urlSegs.size()) {
					for (int i = 0; i < mobileAppSegs.length; ++i) {
						if (!mobileAppSegs[i].equals(urlSegs.get(i))) {
							isMobileAppUrl = false;
							break;
						}
					}
				} else {
					isMobileAppUrl = false;
				}

				// Same host, non-empty path and inside the mobile app folder (or offline/bundle/extranet app path)
				validMobileAppUrl = !(!NetUtils.compareTwoHosts(baseUrl.getHost(), myUrl.getHost()) || urlSegs.isEmpty()
						|| !isMobileAppUrl && !finalUrl.contains("__bxoffline__")
						&& !finalUrl.contains("__bundle__") && !(urlSegs.size() > 1
						&& (urlSegs.get(0) + "/" + urlSegs.get(1)).equalsIgnoreCase("extranet/"+mobileAppFolder)));
			} catch (MalformedURLException e){
				e.printStackTrace();
			}
		}
		
		// Only app URLs are encoded, and this happens before slash cleanup.
		if (validMobileAppUrl)	finalUrl = Utils.encodeURL(finalUrl);

		finalUrl = removeRedundantSlashes(finalUrl);
		
		try { objUrl = new URL(finalUrl); }
		catch (MalformedURLException e) { isValid = false; }
	}

	/**
	 * Resolves against the server returned by mPref, which must have been set by init.
	 */
	private UrlRecognizer(String url)
	{
		this(url, mPref.getServer());
	}

	/**
	 * Results are shared between callers and kept until clearCache. Each entry keeps the server
	 * that was current when it was built. All access is synchronized on the map.
	 */
	public static UrlRecognizer get(String url)
	{
		if(url == null || url.isEmpty()) throw new RuntimeException("url");

		synchronized (urlRecognizerCache) {
			UrlRecognizer recognizer = urlRecognizerCache.get(url);
			if (recognizer == null) {
				recognizer = new UrlRecognizer(url);
				urlRecognizerCache.put(url, recognizer);
			}
			return recognizer;
		}
	}

	/**
	 * Bypasses the cache because the result depends on baseUrl.
	 */
	public static UrlRecognizer get(String url, URL baseUrl)
	{
		if(url == null || url.isEmpty()) throw new RuntimeException("url");
		return new UrlRecognizer(url, baseUrl);
	}

	public static boolean isUrlWhiteListed(String url)
	{
		// Reads the field once, so the null check and the lookup use the same Whitelist object.
		Whitelist currentWhitelist = whitelist;
		return currentWhitelist != null && currentWhitelist.isUrlWhiteListed(url);
	}

	public static void setWhiteList(String[] urlsToWhitelist)
	{
		// Replaces any earlier whitelist entirely, and each entry is trimmed before it is added.
		whitelist = new Whitelist();

		for(String url : urlsToWhitelist)
			whitelist.addWhiteListEntry(url.trim(), true);
	}

    public static String getFinalURL(String url) {
		if(url == null || url.isEmpty()) throw new RuntimeException("url");
        UrlRecognizer recognizer = get(url);
        return recognizer.getFinalUrl();
    }

	public static String getFinalURL(String url, URL baseUrl) {
		if(url == null || url.isEmpty()) throw new RuntimeException("url");
		return get(url, baseUrl).getFinalUrl();
	}
	
		
	public String trimAndroidClickDetector(String url)
	{
		// The '#' form is removed first, so no stray '#' is left behind.
		return url.replace("#__bx_android_click_detect__", "").replace("__bx_android_click_detect__", "");
	}

	/** Collapses repeated slashes into one, except the double slash after a known protocol. */
	public static String removeRedundantSlashes(String url) {
		return url.replaceAll("(?<!(http:|https:|file:|bxlocal:|localscript:))[//]+", "/");
	}

	public boolean isValid() {
		return isValid;
	}
	public boolean isValidMobileAppUrl() { return validMobileAppUrl; }

	public URL getObjUrl() {
		return objUrl;
	}

	public String getFinalUrl() {
		return finalUrl;
	}
    
    public boolean isClick(){
    	return isClick;
    }

	/**
	 * Installs a new empty whitelist rather than setting it to null.
	 */
	public static void clearCache() {
		urlRecognizerCache.clear();
		whitelist = new Whitelist();
	}
}
