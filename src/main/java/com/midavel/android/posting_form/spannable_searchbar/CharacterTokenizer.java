/*
 * Splits text at one separator character for a multi-autocomplete field. It finds the token around
 * the cursor and ends each finished token with the separator and a space.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import com.googlecode.totallylazy.Strings;

class CharacterTokenizer implements MultiAutoCompleteTextView.Tokenizer {
  private char splitChar;

  CharacterTokenizer(char splitChar) {
    this.splitChar = splitChar;
  }

  public int findTokenStart(CharSequence text, int cursor) {
    int i = cursor;

    // Walks back to just after the previous separator, then skips leading spaces but never moves
    // past the cursor; for "a, bo" with a comma separator and cursor 5, this yields 3.
    while (i > 0 && text.charAt(i - 1) != splitChar) {
      i--;
    }

    while (i < cursor && text.charAt(i) == ' ') {
      i++;
    }

    return i;
  }

  public int findTokenEnd(CharSequence text, int cursor) {
    int i = cursor;
    int len = text.length();

    while (i < len) {
      if (text.charAt(i) == splitChar) {
        return i;
      } else {
        i++;
      }
    }

    return len;
  }

  public CharSequence terminateToken(CharSequence text) {
    int i = text.length();

    while (i > 0 && text.charAt(i - 1) == ' ') {
      i--;
    }

    // Text that already ends in the separator, ignoring trailing spaces, is returned unchanged;
    // otherwise spans are copied onto the longer string so that styled tokens keep them.
    if (i > 0 && text.charAt(i - 1) == splitChar) {
      return text;
    } else {
      String modText = text + Strings.asString(splitChar) + " ";
      if (text instanceof Spanned) {
        SpannableString spannableString = new SpannableString(modText);
        TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, spannableString, 0);
        return spannableString;
      } else {
        return modText;
      }
    }
  }
}
