package com.midavel.tools.http;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for normalizing URLs into a percent-encoded form.
 */
public class Utils {
    private static final Pattern excessiveSlashURLPattern = Pattern.compile("([^:])/{2,}");

    // Already encoded URLs, keyed by the source URL
    private static final HashMap<String, String> encodedURLCache = new HashMap<String, String>();

    /**
     * url encode. Usage:
     * In case the meaningful part of your url contains escape sequence (%) then u _must_ never pass such url to encodeURL function
     */
    public static String encodeURL(String url) {
        // On an encoding failure the input is returned unchanged.
        try {
            url = encodeURL_internal(url);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * This methods will decode passed URL and reencode it. This is useful, if you URL may contain escape sequences.
     * The methods do this in a context-unaware manner, so if what you want to encode is some simple string, which looks like
     * url, don't use this, otherwise the string can be decoded from what you may think you encode
     */
    private static String encodeURL_internal(String url) throws UnsupportedEncodingException {
        // A cache hit returns the stored result before any decoding, so repeated calls on the same
        // string are cheap.
        String encodedUrl = encodedURLCache.get(url);
        if (encodedUrl != null) {
            return encodedUrl;
        }
        String sourceUrl = url;

        url = excessiveSlashURLPattern.matcher(url).replaceAll("$1/");
        // Decoding first lets already-escaped input be re-encoded once rather than double-encoded,
        // but a literal "%" or "+" in the meaningful text is consumed here.
        url = URLDecoder.decode(url, "UTF-8");

        String query = null;
        String fragment = null;
        StringBuilder sb = new StringBuilder();

        int colonIndex = url.indexOf(':');
        String protocol = colonIndex >= 0 ? url.substring(0, colonIndex) : "";
        // A colon is always appended; with no scheme the output starts with ":" and is stripped at
        // the end.
        sb.append(protocol + ":");

        int slashIndex = colonIndex + 1;
        int q = url.indexOf('?', slashIndex);
        if (q >= 0) {
            query = url.substring(q + 1);
            url = url.substring(slashIndex, q);
        } else {
            url = url.substring(slashIndex);
        }

        // Split URL parts and encode each part separately; the first non-empty part is the host
        boolean first = true;
        // Limit -1 keeps trailing empty segments, so a trailing slash survives the join.
        String[] elements = url.split("/", -1);
        int pathEnd = elements.length;
        for (int i = 0; i < elements.length; i++) {
            String item = elements[i];

            // Segments after the one that started the fragment belong to the fragment.
            if (fragment != null) {
                pathEnd = Math.min(pathEnd, i);
                fragment += "/" + item;
                continue;
            }

            // Empty segments (such as those between the scheme's "//") do not count as the host;
            // the first non-empty segment is the host and takes the other branch.
            if (item.isEmpty() || !first) {
                String[] urlParts = splitByHashTemplates(item);
                for (int j = 0; j < urlParts.length; j++) {
                    String urlPart = urlParts[j];
                    if (!isHashTemplate(urlPart)) {
                        // Only the first "#" outside a #...# template starts the fragment; later
                        // ones are percent-encoded as ordinary text.
                        int fp = urlPart.indexOf('#');
                        if (fp >= 0 && fragment == null) {
                            fragment = urlPart.substring(fp + 1);
                            urlPart = urlPart.substring(0, fp);
                        }
                        urlPart = encodeUrlPart(urlPart);
                    }
                    urlParts[j] = urlPart;
                }
                item = StringUtils.join(urlParts);
            } else {
                // A port after the host is kept as is; only the name before ":" goes through IDN
                // conversion.
                int hostSep = item.indexOf(':');
                if (hostSep < 0) {
                    hostSep = item.length();
                }
                try {
                    item = IDN.toASCII(item.substring(0, hostSep)) + item.substring(hostSep);
                } catch (IllegalArgumentException e) {
                    // Ignored case if IDN contains incorrect UNICODE char.
                }
                // Set even when IDN conversion fails, so later segments are always encoded as path
                // parts.
                first = false;
            }

            elements[i] = item;
        }

        url = StringUtils.join(elements, '/', 0, pathEnd);
        sb.append(url);

        if (query != null) {
            // If we found fragment everything after it is assumed to be part of the fragment
            if (fragment != null) {
                // A "#" in the path means the "?" belonged to the fragment, so the query is
                // dropped.
                query = null;
            } else {
                String[] params = query.split("&");
                for (int i = 0; i < params.length; i++) {
                    String param = params[i];
                    String[] urlParts = splitByHashTemplates(param);
                    boolean eqSignFound = false;
                    for (int j = 0; j < urlParts.length; j++) {
                        String urlPart = urlParts[j];
                        if (!isHashTemplate(urlPart)) {
                            int fp = urlPart.indexOf('#');
                            if (fp >= 0 && fragment == null) {
                                fragment = urlPart.substring(fp + 1);
                                urlPart = urlPart.substring(0, fp);
                            }

                            boolean encodeWholePart = true;
                            // Only the first "=" of a parameter splits key from value; later
                            // template pieces are encoded whole, "=" included.
                            if (!eqSignFound) {
                                int es = urlPart.indexOf('=');
                                eqSignFound = es >= 0;
                                if (eqSignFound) {
                                    String key = urlPart.substring(0, es);
                                    String value = urlPart.substring(es + 1);
                                    urlPart = encodeUrlPart(key) + "=" + encodeUrlPart(value);
                                    encodeWholePart = false;
                                }
                            }

                            if (encodeWholePart) {
                                urlPart = encodeUrlPart(urlPart);
                            }
                        }
                        urlParts[j] = urlPart;
                    }
                    param = StringUtils.join(urlParts);
                    params[i] = param;
                }
                query = StringUtils.join(params, "&");
            }
        }


        if (query != null) {
            sb.append("?" + query);
        }

        if (fragment != null) {
            sb.append("#" + encodeUrlPart(fragment));
        }

        url = sb.toString();

        // Drops the leading ":" added for URLs without a scheme.
        if (Character.toString(url.charAt(0)).equalsIgnoreCase(":")) {
            url = url.substring(1);
        }
        encodedURLCache.put(sourceUrl, url);
        return url;
    }

    private static String encodeUrlPart(String part) throws UnsupportedEncodingException {
        // URLEncoder uses form encoding, turning spaces into "+"; replacing with "%20" gives
        // path-style spaces.
        return URLEncoder.encode(part, "UTF-8").replaceAll("\\+", "%20");
    }

    /**
     * A piece such as "#ID#" is a placeholder and is passed through unencoded.
     */
    private static boolean isHashTemplate(String part) {
        return part.startsWith("#") && part.endsWith("#");
    }

    /**
     * Splits text into alternating plain and "#...#" pieces, e.g. "a#X#b" gives ["a", "#X#", "b"];
     * text without a "#" pair yields one piece, and an unpaired "#" stays inside a plain piece.
     */
    private static String[] splitByHashTemplates(String part) {
        String[] parts = new String[0];

        int start = 0;
        boolean splitted = false;
        int s, e;
        while ((s = part.indexOf('#',start)) >= 0 && (e = part.indexOf('#',s+1)) >= 0) {
            parts = ArrayUtils.add(parts,part.substring(start,s));
            start = e + 1;
            parts = ArrayUtils.add(parts,part.substring(s,start));
            splitted = true;
        }

        return splitted ? ArrayUtils.add(parts, part.substring(start)) : ArrayUtils.add(parts,part);
    }
}
