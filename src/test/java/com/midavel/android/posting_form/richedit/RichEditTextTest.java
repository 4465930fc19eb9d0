/*
 * Round-trips BBCode through a RichEditText. bbCodeToSpans turns known tags into styled spans,
 * setText puts those spans into the field, and getBBCodeText writes tags back from them. Each test
 * checks the plain text after parsing and the BBCode after writing.
 */
package com.midavel.android.posting_form.richedit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.midavel.android.posting_form.richedit.styles.ColorStyle;
import com.midavel.android.posting_form.richedit.styles.MentionStyle;
import com.midavel.android.posting_form.richedit.styles.UrlStyle;
import com.googlecode.totallylazy.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RichEditTextTest {
    private final RichEditText field = new RichEditText(RuntimeEnvironment.getApplication());

    public RichEditTextTest() {
        // The field gets its default tags with Option.some(8) and Option.some(30) as size
        // arguments; the second test shows SIZE=99 written back as 30.
        field.addDefaultBBTags(null, Option.some(8), Option.some(30));
    }

    @Test
    public void bbCodeShownAsStylesComesBackTheSame() {
        // USER, COLOR and URL become spans and drop out of the text, but inside CODE the USER tag
        // stays as literal text.
        String text = "Hi [USER=1]Ivan[/USER], [COLOR=#FF0000]red [URL=http://a.b/]link[/URL][/COLOR] [CODE][USER=2]x[/CODE]";
        Spanned spans = field.bbCodeToSpans(text);
        assertEquals("Hi Ivan, red link [USER=2]x", spans.toString());
        assertEquals("1", spans.getSpans(0, spans.length(), MentionStyle.class)[0].userId);
        field.setText(spans);
        // Writing back gives exactly the input string, including the tag names, the upper-case
        // colour and the order of tags.
        assertEquals(text, field.getBBCodeText());
    }

    @Test
    public void unknownUnclosedOrInvalidTagsStayText() {
        // B is not among the field's tags, USER is never closed and red-ish is not a colour, so
        // all three stay as text; only SIZE becomes a span.
        String text = "[B]bold[/B] [USER=1]open [COLOR=red-ish]x[/COLOR] [SIZE=99]big[/SIZE]";
        Spanned spans = field.bbCodeToSpans(text);
        assertEquals("[B]bold[/B] [USER=1]open [COLOR=red-ish]x[/COLOR] big", spans.toString());
        field.setText(spans);
        // The size is kept within the limits the field was given.
        assertEquals("[B]bold[/B] [USER=1]open [COLOR=red-ish]x[/COLOR] [SIZE=30]big[/SIZE]", field.getBBCodeText());
    }

    @Test
    public void overlappingStylesAreClosedAndOpenedAgain() {
        // The colour covers abcde (0–5) and the URL covers defgh (3–8). At de they overlap, so the
        // writer opens URL inside COLOR, closes both at 5 and opens URL again for fgh, which keeps
        // the tags nested; Color.RED is written as #FF0000.
        SpannableStringBuilder text = new SpannableStringBuilder("abcdefgh");
        text.setSpan(new ColorStyle(Color.RED), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new UrlStyle("u"), 3, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        field.setText(text);
        assertEquals("[COLOR=#FF0000]abc[URL=u]de[/URL][/COLOR][URL=u]fgh[/URL]", field.getBBCodeText());
    }
}
