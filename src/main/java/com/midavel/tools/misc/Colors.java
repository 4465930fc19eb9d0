/*
 * Converts colors between packed ARGB ints and text, and builds simple touch-feedback drawables
 * for Android views. The named constants are created during class initialization, and each
 * ColorDescription constructor records its lowercased name and value in valueByName, which
 * parseColor then uses for case-insensitive name lookup. parseColor and colorToString work on the
 * same #RRGGBB and #AARRGGBB forms, so text printed by colorToString parses back to the same int.
 * intColor takes a separate route through Android's Color.parseColor, first widening #RGB via
 * resolveColor, and returns a default instead of throwing. generateColor yields random opaque
 * colors as #rrggbb text.
 */
package com.midavel.tools.misc;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;

import com.midavel.tools.functional.Fn;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Holds only static members; touching any of them runs the static initializers, which fill
 * valueByName before any lookup can happen.
 */
public final class Colors
{
	// must be initialized before the color constants, which register themselves here
	final static private Map<String, Integer> valueByName = new HashMap<>();

	/**
	 * Each of these initializers registers its name as a side effect, so adding a constant here is
	 * all it takes for parseColor to accept the new name in any letter case.
	 */
	public final static ColorDescription AliceBlue = new ColorDescription("AliceBlue", 0xFFF0F8FF);
	public final static ColorDescription AntiqueWhite = new ColorDescription("AntiqueWhite", 0xFFFAEBD7);
	public final static ColorDescription Aqua = new ColorDescription("Aqua", 0xFF00FFFF);
	public final static ColorDescription Aquamarine = new ColorDescription("Aquamarine", 0xFF7FFFD4);
	public final static ColorDescription Azure = new ColorDescription("Azure", 0xFFF0FFFF);
	public final static ColorDescription Beige = new ColorDescription("Beige", 0xFFF5F5DC);
	public final static ColorDescription Bisque = new ColorDescription("Bisque", 0xFFFFE4C4);
	public final static ColorDescription Black = new ColorDescription("Black", 0xFF000000);
	public final static ColorDescription BlanchedAlmond = new ColorDescription("BlanchedAlmond", 0xFFFFEBCD);
	public final static ColorDescription Blue = new ColorDescription("Blue", 0xFF0000FF);
	public final static ColorDescription BlueViolet = new ColorDescription("BlueViolet", 0xFF8A2BE2);
	public final static ColorDescription Brown = new ColorDescription("Brown", 0xFFA52A2A);
	public final static ColorDescription BurlyWood = new ColorDescription("BurlyWood", 0xFFDEB887);
	public final static ColorDescription CadetBlue = new ColorDescription("CadetBlue", 0xFF5F9EA0);
	public final static ColorDescription Chartreuse = new ColorDescription("Chartreuse", 0xFF7FFF00);
	public final static ColorDescription Chocolate = new ColorDescription("Chocolate", 0xFFD2691E);
	public final static ColorDescription Coral = new ColorDescription("Coral", 0xFFFF7F50);
	public final static ColorDescription CornflowerBlue = new ColorDescription("CornflowerBlue", 0xFF6495ED);
	public final static ColorDescription Cornsilk = new ColorDescription("Cornsilk", 0xFFFFF8DC);
	public final static ColorDescription Crimson = new ColorDescription("Crimson", 0xFFDC143C);
	/**
	 * Aqua and Cyan carry the same value, as do Fuchsia and Magenta, so a value cannot be mapped
	 * back to one unique name.
	 */
	public final static ColorDescription Cyan = new ColorDescription("Cyan", 0xFF00FFFF);
	public final static ColorDescription DarkBlue = new ColorDescription("DarkBlue", 0xFF00008B);
	public final static ColorDescription DarkCyan = new ColorDescription("DarkCyan", 0xFF008B8B);
	public final static ColorDescription DarkGoldenrod = new ColorDescription("DarkGoldenrod", 0xFFB8860B);
	public final static ColorDescription DarkGray = new ColorDescription("DarkGray", 0xFFA9A9A9);
	/**
	 * Both the Gray and Grey spellings are registered as separate keys with equal values, here and
	 * for the other gray shades in this list.
	 */
	public final static ColorDescription DarkGrey = new ColorDescription("DarkGrey", 0xFFA9A9A9);
	public final static ColorDescription DarkGreen = new ColorDescription("DarkGreen", 0xFF006400);
	public final static ColorDescription DarkKhaki = new ColorDescription("DarkKhaki", 0xFFBDB76B);
	public final static ColorDescription DarkMagenta = new ColorDescription("DarkMagenta", 0xFF8B008B);
	public final static ColorDescription DarkOliveGreen = new ColorDescription("DarkOliveGreen", 0xFF556B2F);
	public final static ColorDescription DarkOrange = new ColorDescription("DarkOrange", 0xFFFF8C00);
	public final static ColorDescription DarkOrchid = new ColorDescription("DarkOrchid", 0xFF9932CC);
	public final static ColorDescription DarkRed = new ColorDescription("DarkRed", 0xFF8B0000);
	public final static ColorDescription DarkSalmon = new ColorDescription("DarkSalmon", 0xFFE9967A);
	public final static ColorDescription DarkSeaGreen = new ColorDescription("DarkSeaGreen", 0xFF8FBC8F);
	public final static ColorDescription DarkSlateBlue = new ColorDescription("DarkSlateBlue", 0xFF483D8B);
	public final static ColorDescription DarkSlateGray = new ColorDescription("DarkSlateGray", 0xFF2F4F4F);
	public final static ColorDescription DarkSlateGrey = new ColorDescription("DarkSlateGrey", 0xFF2F4F4F);
	public final static ColorDescription DarkTurquoise = new ColorDescription("DarkTurquoise", 0xFF00CED1);
	public final static ColorDescription DarkViolet = new ColorDescription("DarkViolet", 0xFF9400D3);
	public final static ColorDescription DeepPink = new ColorDescription("DeepPink", 0xFFFF1493);
	public final static ColorDescription DeepSkyBlue = new ColorDescription("DeepSkyBlue", 0xFF00BFFF);
	public final static ColorDescription DimGray = new ColorDescription("DimGray", 0xFF696969);
	public final static ColorDescription DimGrey = new ColorDescription("DimGrey", 0xFF696969);
	public final static ColorDescription DodgerBlue = new ColorDescription("DodgerBlue", 0xFF1E90FF);
	public final static ColorDescription FireBrick = new ColorDescription("FireBrick", 0xFFB22222);
	public final static ColorDescription FloralWhite = new ColorDescription("FloralWhite", 0xFFFFFAF0);
	public final static ColorDescription ForestGreen = new ColorDescription("ForestGreen", 0xFF228B22);
	public final static ColorDescription Fuchsia = new ColorDescription("Fuchsia", 0xFFFF00FF);
	public final static ColorDescription Gainsboro = new ColorDescription("Gainsboro", 0xFFDCDCDC);
	public final static ColorDescription GhostWhite = new ColorDescription("GhostWhite", 0xFFF8F8FF);
	public final static ColorDescription Gold = new ColorDescription("Gold", 0xFFFFD700);
	public final static ColorDescription Goldenrod = new ColorDescription("Goldenrod", 0xFFDAA520);
	public final static ColorDescription Gray = new ColorDescription("Gray", 0xFF808080);
	public final static ColorDescription Grey = new ColorDescription("Grey", 0xFF808080);
	public final static ColorDescription Green = new ColorDescription("Green", 0xFF008000);
	public final static ColorDescription GreenYellow = new ColorDescription("GreenYellow", 0xFFADFF2F);
	public final static ColorDescription Honeydew = new ColorDescription("Honeydew", 0xFFF0FFF0);
	public final static ColorDescription HotPink = new ColorDescription("HotPink", 0xFFFF69B4);
	public final static ColorDescription IndianRed = new ColorDescription("IndianRed", 0xFFCD5C5C);
	public final static ColorDescription Indigo = new ColorDescription("Indigo", 0xFF4B0082);
	public final static ColorDescription Ivory = new ColorDescription("Ivory", 0xFFFFFFF0);
	public final static ColorDescription Khaki = new ColorDescription("Khaki", 0xFFF0E68C);
	public final static ColorDescription Lavender = new ColorDescription("Lavender", 0xFFE6E6FA);
	public final static ColorDescription LavenderBlush = new ColorDescription("LavenderBlush", 0xFFFFF0F5);
	public final static ColorDescription LawnGreen = new ColorDescription("LawnGreen", 0xFF7CFC00);
	public final static ColorDescription LemonChiffon = new ColorDescription("LemonChiffon", 0xFFFFFACD);
	public final static ColorDescription LightBlue = new ColorDescription("LightBlue", 0xFFADD8E6);
	public final static ColorDescription LightCoral = new ColorDescription("LightCoral", 0xFFF08080);
	public final static ColorDescription LightCyan = new ColorDescription("LightCyan", 0xFFE0FFFF);
	public final static ColorDescription LightGoldenrodYellow = new ColorDescription("LightGoldenrodYellow", 0xFFFAFAD2);
	public final static ColorDescription LightGreen = new ColorDescription("LightGreen", 0xFF90EE90);
	public final static ColorDescription LightGray = new ColorDescription("LightGray", 0xFFD3D3D3);
	public final static ColorDescription LightGrey = new ColorDescription("LightGrey", 0xFFD3D3D3);
	public final static ColorDescription LightPink = new ColorDescription("LightPink", 0xFFFFB6C1);
	public final static ColorDescription LightSalmon = new ColorDescription("LightSalmon", 0xFFFFA07A);
	public final static ColorDescription LightSeaGreen = new ColorDescription("LightSeaGreen", 0xFF20B2AA);
	public final static ColorDescription LightSkyBlue = new ColorDescription("LightSkyBlue", 0xFF87CEFA);
	public final static ColorDescription LightSlateGray = new ColorDescription("LightSlateGray", 0xFF778899);
	public final static ColorDescription LightSlateGrey = new ColorDescription("LightSlateGrey", 0xFF778899);
	public final static ColorDescription LightSteelBlue = new ColorDescription("LightSteelBlue", 0xFFB0C4DE);
	public final static ColorDescription LightYellow = new ColorDescription("LightYellow", 0xFFFFFFE0);
	public final static ColorDescription Lime = new ColorDescription("Lime", 0xFF00FF00);
	public final static ColorDescription LimeGreen = new ColorDescription("LimeGreen", 0xFF32CD32);
	public final static ColorDescription Linen = new ColorDescription("Linen", 0xFFFAF0E6);
	public final static ColorDescription Magenta = new ColorDescription("Magenta", 0xFFFF00FF);
	public final static ColorDescription Maroon = new ColorDescription("Maroon", 0xFF800000);
	public final static ColorDescription MediumAquamarine = new ColorDescription("MediumAquamarine", 0xFF66CDAA);
	public final static ColorDescription MediumBlue = new ColorDescription("MediumBlue", 0xFF0000CD);
	public final static ColorDescription MediumOrchid = new ColorDescription("MediumOrchid", 0xFFBA55D3);
	public final static ColorDescription MediumPurple = new ColorDescription("MediumPurple", 0xFF9370DB);
	public final static ColorDescription MediumSeaGreen = new ColorDescription("MediumSeaGreen", 0xFF3CB371);
	public final static ColorDescription MediumSlateBlue = new ColorDescription("MediumSlateBlue", 0xFF7B68EE);
	public final static ColorDescription MediumSpringGreen = new ColorDescription("MediumSpringGreen", 0xFF00FA9A);
	public final static ColorDescription MediumTurquoise = new ColorDescription("MediumTurquoise", 0xFF48D1CC);
	public final static ColorDescription MediumVioletRed = new ColorDescription("MediumVioletRed", 0xFFC71585);
	public final static ColorDescription MidnightBlue = new ColorDescription("MidnightBlue", 0xFF191970);
	public final static ColorDescription MintCream = new ColorDescription("MintCream", 0xFFF5FFFA);
	public final static ColorDescription MistyRose = new ColorDescription("MistyRose", 0xFFFFE4E1);
	public final static ColorDescription Moccasin = new ColorDescription("Moccasin", 0xFFFFE4B5);
	public final static ColorDescription NavajoWhite = new ColorDescription("NavajoWhite", 0xFFFFDEAD);
	public final static ColorDescription Navy = new ColorDescription("Navy", 0xFF000080);
	public final static ColorDescription OldLace = new ColorDescription("OldLace", 0xFFFDF5E6);
	public final static ColorDescription Olive = new ColorDescription("Olive", 0xFF808000);
	public final static ColorDescription OliveDrab = new ColorDescription("OliveDrab", 0xFF6B8E23);
	public final static ColorDescription Orange = new ColorDescription("Orange", 0xFFFFA500);
	public final static ColorDescription OrangeRed = new ColorDescription("OrangeRed", 0xFFFF4500);
	public final static ColorDescription Orchid = new ColorDescription("Orchid", 0xFFDA70D6);
	public final static ColorDescription PaleGoldenrod = new ColorDescription("PaleGoldenrod", 0xFFEEE8AA);
	public final static ColorDescription PaleGreen = new ColorDescription("PaleGreen", 0xFF98FB98);
	public final static ColorDescription PaleTurquoise = new ColorDescription("PaleTurquoise", 0xFFAFEEEE);
	public final static ColorDescription PaleVioletRed = new ColorDescription("PaleVioletRed", 0xFFDB7093);
	public final static ColorDescription PapayaWhip = new ColorDescription("PapayaWhip", 0xFFFFEFD5);
	public final static ColorDescription PeachPuff = new ColorDescription("PeachPuff", 0xFFFFDAB9);
	public final static ColorDescription Peru = new ColorDescription("Peru", 0xFFCD853F);
	public final static ColorDescription Pink = new ColorDescription("Pink", 0xFFFFC0CB);
	public final static ColorDescription Plum = new ColorDescription("Plum", 0xFFDDA0DD);
	public final static ColorDescription PowderBlue = new ColorDescription("PowderBlue", 0xFFB0E0E6);
	public final static ColorDescription Purple = new ColorDescription("Purple", 0xFF800080);
	public final static ColorDescription RebeccaPurple = new ColorDescription("RebeccaPurple", 0xFF663399);
	public final static ColorDescription Red = new ColorDescription("Red", 0xFFFF0000);
	public final static ColorDescription RosyBrown = new ColorDescription("RosyBrown", 0xFFBC8F8F);
	public final static ColorDescription RoyalBlue = new ColorDescription("RoyalBlue", 0xFF4169E1);
	public final static ColorDescription SaddleBrown = new ColorDescription("SaddleBrown", 0xFF8B4513);
	public final static ColorDescription Salmon = new ColorDescription("Salmon", 0xFFFA8072);
	public final static ColorDescription SandyBrown = new ColorDescription("SandyBrown", 0xFFF4A460);
	public final static ColorDescription SeaGreen = new ColorDescription("SeaGreen", 0xFF2E8B57);
	public final static ColorDescription Seashell = new ColorDescription("Seashell", 0xFFFFF5EE);
	public final static ColorDescription Sienna = new ColorDescription("Sienna", 0xFFA0522D);
	public final static ColorDescription Silver = new ColorDescription("Silver", 0xFFC0C0C0);
	public final static ColorDescription SkyBlue = new ColorDescription("SkyBlue", 0xFF87CEEB);
	public final static ColorDescription SlateBlue = new ColorDescription("SlateBlue", 0xFF6A5ACD);
	public final static ColorDescription SlateGray = new ColorDescription("SlateGray", 0xFF708090);
	public final static ColorDescription SlateGrey = new ColorDescription("SlateGrey", 0xFF708090);
	public final static ColorDescription Snow = new ColorDescription("Snow", 0xFFFFFAFA);
	public final static ColorDescription SpringGreen = new ColorDescription("SpringGreen", 0xFF00FF7F);
	public final static ColorDescription SteelBlue = new ColorDescription("SteelBlue", 0xFF4682B4);
	public final static ColorDescription Tan = new ColorDescription("Tan", 0xFFD2B48C);
	public final static ColorDescription Teal = new ColorDescription("Teal", 0xFF008080);
	public final static ColorDescription Thistle = new ColorDescription("Thistle", 0xFFD8BFD8);
	public final static ColorDescription Tomato = new ColorDescription("Tomato", 0xFFFF6347);
	public final static ColorDescription Turquoise = new ColorDescription("Turquoise", 0xFF40E0D0);
	public final static ColorDescription Violet = new ColorDescription("Violet", 0xFFEE82EE);
	public final static ColorDescription Wheat = new ColorDescription("Wheat", 0xFFF5DEB3);
	public final static ColorDescription White = new ColorDescription("White", 0xFFFFFFFF);
	public final static ColorDescription WhiteSmoke = new ColorDescription("WhiteSmoke", 0xFFF5F5F5);
	public final static ColorDescription Yellow = new ColorDescription("Yellow", 0xFFFFFF00);
	public final static ColorDescription YellowGreen = new ColorDescription("YellowGreen", 0xFF9ACD32);

	/**
	 * Immutable name and value pair whose construction also registers the pair for lookup by name.
	 */
	final static public class ColorDescription
	{
		final public String name;
		/**
		 * Packed ARGB int; every constant in this class has alpha 0xFF.
		 */
		final public int value;

		/**
		 * The constructor is public, so a description made by any caller also becomes parseable by
		 * name. A later description whose lowercased name matches an earlier one replaces the map
		 * value, while the earlier object keeps its own value. A null name throws
		 * NullPointerException at toLowerCase.
		 */
		public ColorDescription(String name, int value)
		{
			this.name = name;
			this.value = value;

			// Keys are lowercased so that parseColor, which lowercases its input the same way,
			// matches names regardless of case, e.g. "aliceblue", "AliceBlue" and "ALICEBLUE" all
			// resolve to 0xFFF0F8FF.
			Colors.valueByName.put(name.toLowerCase(), value);
		}
	}

	/**
	 * Formats an ARGB int as uppercase hex text; opaque colors drop the alpha byte and others keep
	 * all four bytes, e.g. 0xFF336699 gives "#336699" and 0x80336699 gives "#80336699".
	 */
	static public String colorToString(int value)
	{
		int alpha = Color.alpha(value);
		String fmt = alpha == 255 ? "#%06X" : "#%08X";
		// The mask is needed because %X prints an int's full two's-complement bits, so an opaque
		// value like 0xFF336699 would otherwise come out with eight digits. %08X keeps leading
		// zeros for low alphas, e.g. 0x0A000000 gives "#0A000000".
		int v = (alpha == 255) ? (value & 0xFFFFFF) : value;

		return String.format(fmt, v);
	}

	/**
	 * Parse color value from string
	 *
	 * In addition to original android.graphics.Color.parseColor()
	 *
	 * #RGB
	 * #RRGGBB
	 * #AARRGGBB
	 */
	static public int parseColor(String colorString)
	{
		// Null and empty input are rejected before charAt(0) is read, which would otherwise fail
		// with NullPointerException or StringIndexOutOfBoundsException.
		Fn.enforce(colorString != null, IllegalArgumentException.class, "colorString is null");
		Fn.enforce(!colorString.isEmpty(), IllegalArgumentException.class, "colorString is empty");

		// Text starting with '#' is read as hex; anything else is looked up as a color name.
		if (colorString.charAt(0) == '#')
		{
			// A long is used so that eight-digit values with a high alpha, such as "FF336699", fit
			// without overflow. The hex is parsed before the length is checked, so non-hex digits
			// or a bare "#" fail here with NumberFormatException, which is itself an
			// IllegalArgumentException.
			long color = Long.parseLong(colorString.substring(1), 16);

			// Counts only the digits after '#'.
			int len = colorString.length() - 1;

			// Eight digits already include alpha, so the cast keeps the low 32 bits as they are,
			// e.g. "#80FF0000" gives 0x80FF0000.
			if (len == 8)
				return (int)color;

			// Any other digit count, e.g. "#1234", is rejected here.
			Fn.enforce(len == 3 || len == 6, IllegalArgumentException.class, () -> String.format("Unknown color `%s'", colorString));

			if (len == 3)
			{
				// RGB
				long r = color & 0xF00;
				long g = color & 0x0F0;
				long b = color & 0x00F;
				// Each nibble is copied into both nibbles of its byte: for "#ABC", r = 0xA00
				// shifted by 8 and 12 gives 0xAA0000, g = 0x0B0 shifted by 8 and 4 gives 0xBB00, b
				// = 0x00C shifted by 4 and 0 gives 0xCC, and the alpha makes 0xFFAABBCC. Shifts
				// bind tighter than |, so no parentheses are needed.
				color = 0xFF000000L | r << 8 | r << 12 | g << 8 | g << 4 | b << 4 | b;
			}
			else
			{
				// Six digits carry no alpha, so the color is made fully opaque, e.g. "#336699"
				// gives 0xFF336699.
				color |= 0xFF000000L;
			}

			// With alpha set, bit 31 is on, so opaque colors become negative ints, which is the
			// usual packed ARGB form.
			return (int)color;
		}

		// Names are matched case-insensitively against valueByName; only names registered through
		// ColorDescription are known here.
		Integer color = valueByName.get(colorString.toLowerCase());

		// The null check guards the unboxing in the return below, which would otherwise throw
		// NullPointerException for an unknown name.
		Fn.enforce(color != null, IllegalArgumentException.class, () -> String.format("Unknown color `%s'", colorString));

		return color;
	}

	/**
	 * Lenient parse for optional values: null, empty or unparseable text all yield defaultValue
	 * instead of an exception. It goes through Android's Color.parseColor rather than parseColor
	 * above, so names come from Android's own table, not from valueByName.
	 */
	static public int intColor(String color, int defaultValue)
	{
		if (!TextUtils.isEmpty(color))
		{
			try
			{
				// resolveColor runs first because Android's parser accepts only the #RRGGBB and
				// #AARRGGBB hex forms, e.g. "#abc" becomes "#aabbcc" before parsing.
				return Color.parseColor(resolveColor(color));
			} catch (IllegalArgumentException e)
			{
				// The failure is only printed; control then falls through to defaultValue.
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	/**
	 * Widens three-digit hex to six digits by doubling each character; any other input, including
	 * names and other lengths, is returned unchanged. The characters are not checked for being
	 * hex, so invalid digits are left for the caller's parser to reject.
	 */
	private static String resolveColor(String color)
	{
		if (color.startsWith("#") && color.length() == 4)
		{
			final char r = color.charAt(1);
			final char g = color.charAt(2);
			final char b = color.charAt(3);
			color = "#" + r + r + g + g + b + b;
		}
		return color;
	}

	/**
	 * Shorthand for the flat variant.
	 */
	static public Drawable createStatesDrawable(int regular, int pressed)
	{
		return createStatesDrawable(true, regular, pressed);
	}

	/**
	 * Builds a background that shows regular normally and pressed while touched. On API 21 and
	 * later pressed becomes the ripple color and flat decides whether regular is drawn as the
	 * ripple's content, so with flat false the regular color is not used at all. Older versions
	 * ignore flat and switch between two solid colors.
	 */
	static public Drawable createStatesDrawable(boolean flat, int regular, int pressed)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// With no content and no mask, as when flat is false, a RippleDrawable draws its
			// ripple unbounded; with the ColorDrawable as content, the ripple is masked against
			// that content.
			return new RippleDrawable(
				ColorStateList.valueOf(pressed),
				flat ? new ColorDrawable(regular) : null,
				null
			);
		}
		else
		{
			StateListDrawable stateListDrawable = new StateListDrawable();
			// The pressed state is added first because StateListDrawable picks the first entry
			// whose state set matches, and the empty state set added next matches every state; in
			// the reverse order the pressed color would never show.
			stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
			stateListDrawable.addState(new int[] {}, new ColorDrawable(regular));
			return stateListDrawable;
		}
	}

	/**
	 * Returns a random opaque color as lowercase "#rrggbb" text with no alpha byte. nextInt(1 <<
	 * 24) covers 0 to 0xFFFFFF and %06x pads leading zeros, e.g. 0x00ABCD gives "#00abcd". The
	 * result parses with both parseColor and intColor.
	 */
	public static String generateColor()
	{
		Random rand = new Random();
		int max = 1 << 24;
		return String.format("#%06x", rand.nextInt(max));
	}
}
