/*
 * Converts between BB code and styled text in an editable field, and exposes editing helpers for
 * inserting text and mentions. The addDefault methods fill tagStyles, where each entry pairs a tag
 * spec with the style class that shows it, a factory that turns a parsed tag into spans, and a
 * converter that turns a span back into tags. bbCodeToSpans parses with those specs and sets spans
 * while appending text. getBBCodeText walks the spans in text order and writes tags, closing and
 * reopening overlapping ranges so the output stays nested. Both directions read the same
 * registrations, so tags must be registered before either is used.
 */
package com.midavel.android.posting_form.richedit;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.midavel.android.posting_form.Attachment;
import com.midavel.android.posting_form.Attachments;
import com.midavel.android.posting_form.DiskFileStyle;
import com.midavel.android.posting_form.bbcode.BBParser;
import com.midavel.android.posting_form.bbcode.BBTag;
import com.midavel.android.posting_form.bbcode.BBTagSpanFactory;
import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.posting_form.richedit.styles.CodeStyle;
import com.midavel.android.posting_form.richedit.styles.ColorStyle;
import com.midavel.android.posting_form.richedit.styles.FontNameStyle;
import com.midavel.android.posting_form.richedit.styles.FontSizeStyle;
import com.midavel.android.posting_form.richedit.styles.MentionStyle;
import com.midavel.android.posting_form.richedit.styles.UrlStyle;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Text field that shows BB code as styled text and gives its text back as BB code. Each BB tag is
 * registered with the style class that shows it; styled ranges that overlap are closed and opened
 * again so the BB code stays nested.
 */
public class RichEditText extends AppCompatEditText {
  /**
   * Called with each key event before the input method sees it; the field still handles the event
   * afterwards.
   */
  public interface KeyPreImeChange {
    void onKeyPreIme(int keyCode, KeyEvent event);
  }

  /**
   * Colour given to mentions until addDefaultBBTags receives one; insertMention also reads it.
   */
  private static final int DEFAULT_MENTION_COLOR = 0xff2067b0;

  /**
   * A BB tag with the style class that shows it. A tag without a closing tag has no text of its
   * own, so textOfTag gives the text that carries its style.
   */
  private static class TagStyle<S extends CloneableStyle> {
    /**
     * Matched by reference in tagStyleOf(BBTagSpec), so the parser must hand back these same spec
     * objects on its tags.
     */
    final BBTagSpec spec;
    /**
     * Matched by exact class, not by subclass, both when collecting spans and when finding the
     * entry for a range.
     */
    final Class<S> styleClass;
    final BBTagSpanFactory spanFactory;
    final StyleToBBTagConverter<S> converter;
    /**
     * Used only for tags without a closing tag; pair tags take their text from their children.
     */
    final Callable1<BBTag, String> textOfTag;

    TagStyle(BBTagSpec spec, Class<S> styleClass, BBTagSpanFactory spanFactory,
             StyleToBBTagConverter<S> converter, Callable1<BBTag, String> textOfTag) {
      this.spec = spec;
      this.styleClass = styleClass;
      this.spanFactory = spanFactory;
      this.converter = converter;
      this.textOfTag = textOfTag;
    }

    /**
     * The cast holds because callers find this entry by the style's exact class.
     */
    String convert(CloneableStyle style, StyleToBBTagConverter.IsOpen isOpen) {
      return converter.convert(styleClass.cast(style), isOpen, spec);
    }
  }

  /**
   * Registration order matters: the first entry with a matching spec or class wins a lookup, and
   * ranges with equal start and end keep this order after the stable sort.
   */
  private final List<TagStyle<?>> tagStyles = new ArrayList<>();
  /** Created on first use: TextView's constructor may add watchers before fields are set. */
  private List<TextWatcher> textWatchers;
  private KeyPreImeChange keyPreImeChangeListener;
  private int mentionColor = DEFAULT_MENTION_COLOR;

  public RichEditText(Context context) {
    super(context);
    init();
  }

  public RichEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // Attachment names in the text open their attachment when tapped.
    setMovementMethod(MovementMethodForClickableSpans.getInstance());
  }

  public void setKeyPreImeChangeListener(@Nullable KeyPreImeChange listener) {
    this.keyPreImeChangeListener = listener;
  }

  /**
   * The listener only observes; the return value still comes from the default handling.
   */
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (keyPreImeChangeListener != null) {
      keyPreImeChangeListener.onKeyPreIme(keyCode, event);
    }
    return super.onKeyPreIme(keyCode, event);
  }

  private <S extends CloneableStyle> void addBBTag(BBTagSpec spec, Class<S> styleClass, BBTagSpanFactory spanFactory,
                                                   StyleToBBTagConverter<S> converter) {
    // The default text of a non-pair tag is the tag itself written back as BB code.
    tagStyles.add(new TagStyle<>(spec, styleClass, spanFactory, converter, BBParser::untagify));
  }

  /**
   * Registers [USER=id], [URL], [COLOR=#rrggbb], [SIZE=n], [FONT=name] and [CODE]. Mentions take
   * mentionColor (a default blue when null); font sizes are kept within the given limits.
   */
  public void addDefaultBBTags(@Nullable Integer mentionColor, Option<Integer> minFontSize, Option<Integer> maxFontSize) {
    // Kept in the field so mentions inserted later by insertMention share the colour.
    if (mentionColor != null) {
      this.mentionColor = mentionColor;
    }
    // Captured by value, so tags registered now keep this colour even if a later call changes the
    // field.
    final int color = this.mentionColor;
    // The value is mandatory, so tag.value.get() always has a user id; inner tags are not parsed
    // inside a mention.
    addBBTag(pairTag("USER", BBTagSpec.TagValueIsMandatory.YES, BBTagSpec.DisableInnerTags.YES, BBTagSpec.IsBlock.NO, Option.none()),
        MentionStyle.class,
        tag -> styles(new MentionStyle(tag.value.get(), color)),
        (style, isOpen, spec) -> openingOrClosing(spec, isOpen, style.userId));
    // Without a value the url is the tag's inner text written back as BB code; the converter
    // always writes the url as the tag's value, so [URL]x[/URL] comes back as [URL=x]x[/URL].
    addBBTag(pairTag("URL", BBTagSpec.TagValueIsMandatory.NO, BBTagSpec.DisableInnerTags.YES, BBTagSpec.IsBlock.NO, Option.none()),
        UrlStyle.class,
        tag -> styles(new UrlStyle(tag.value.getOrElse(BBParser.untagifySequence(tag.children)))),
        (style, isOpen, spec) -> openingOrClosing(spec, isOpen, style.url));
    // The validator accepts only values Color.parseColor can read, so the factory's get() has a
    // colour. Output drops the alpha and uses upper-case hex: a colour of 0x80ff8000 is written as
    // #FF8000, and a named colour comes back as hex.
    addBBTag(pairTag("COLOR", BBTagSpec.TagValueIsMandatory.YES, BBTagSpec.DisableInnerTags.NO, BBTagSpec.IsBlock.NO,
        Option.some((name, value) -> parseColor(value).isDefined())),
        ColorStyle.class,
        tag -> styles(new ColorStyle(parseColor(tag.value.get()).get())),
        (style, isOpen, spec) -> openingOrClosing(spec, isOpen, String.format("#%06X", style.color & 0xffffff)));
    // The validator allows one to four digits, so parseInt cannot overflow. The size is clamped:
    // with limits 8 and 40, [SIZE=100] becomes 40 and [SIZE=2] becomes 8; without limits the range
    // is 0 to Integer.MAX_VALUE. The clamped size is what is written back.
    addBBTag(pairTag("SIZE", BBTagSpec.TagValueIsMandatory.YES, BBTagSpec.DisableInnerTags.NO, BBTagSpec.IsBlock.NO,
        Option.some((name, value) -> value.matches("\\d{1,4}"))),
        FontSizeStyle.class,
        tag -> styles(new FontSizeStyle(Math.min(maxFontSize.getOrElse(Integer.MAX_VALUE),
            Math.max(minFontSize.getOrElse(0), Integer.parseInt(tag.value.get()))))),
        (style, isOpen, spec) -> openingOrClosing(spec, isOpen, String.valueOf(style.size)));
    addBBTag(pairTag("FONT", BBTagSpec.TagValueIsMandatory.YES, BBTagSpec.DisableInnerTags.NO, BBTagSpec.IsBlock.NO, Option.none()),
        FontNameStyle.class,
        tag -> styles(new FontNameStyle(tag.value.get())),
        (style, isOpen, spec) -> openingOrClosing(spec, isOpen, style.name));
    // A block pair tag with no value and no parsing inside, opened without a value.
    addBBTag(new BBTagSpec("CODE", BBTagSpec.NO_ARGUMENTS, Option.none(), BBTagSpec.TagHasValue.NO,
            BBTagSpec.TagValueIsMandatory.NO, BBTagSpec.IsPair.YES, BBTagSpec.DisableInnerTags.YES, BBTagSpec.IsBlock.YES),
        CodeStyle.class,
        tag -> styles(new CodeStyle()),
        (style, isOpen, spec) -> isOpen == StyleToBBTagConverter.IsOpen.YES ? spec.generateOpening(Option.none()) : spec.generateClosing());
  }

  /**
   * Registers [DISK FILE ID=id]: it shows as the name of the attachment with that id and opens it
   * when tapped; an id the attachments do not hold stays as BB code.
   */
  public void addDefaultAttachmentBBTag(Attachments attachments) {
    // Not a pair, with one mandatory ID argument and no value.
    final BBTagSpec spec = new BBTagSpec("DISK FILE", new BBTagSpec.Argument[]{BBTagSpec.Argument.mandatory("ID")},
        Option.none(), BBTagSpec.TagHasValue.NO, BBTagSpec.TagValueIsMandatory.NO, BBTagSpec.IsPair.NO,
        BBTagSpec.DisableInnerTags.NO, BBTagSpec.IsBlock.NO);
    // When no attachment has the tag's id the factory gives no span and textOfTag falls back to
    // the raw tag, so the tag stays as plain text. With a match, the filename is shown and
    // spansToBBCode later replaces it with the tag; a non-pair tag has no closing text, and an
    // attachment without an id is written with an empty ID.
    tagStyles.add(new TagStyle<>(spec, DiskFileStyle.class,
        tag -> attachmentOf(attachments, tag)
            .map(attachment -> styles(new DiskFileStyle(attachment, (view, style) -> attachments.openAttachment(attachment))))
            .getOrElse(Collections.<CloneableStyle>emptyList()),
        (style, isOpen, tagSpec) -> isOpen == StyleToBBTagConverter.IsOpen.YES
            ? tagSpec.generateOpening(Option.none(), new BBTag.Argument("ID", style.attachment.id.getOrElse("")))
            : "",
        tag -> attachmentOf(attachments, tag).map(attachment -> attachment.filename).getOrElse(BBParser.untagify(tag))));
  }

  /**
   * Linear scan returning the first attachment whose id equals the ID argument; attachments
   * without an id never match.
   */
  private static Option<Attachment> attachmentOf(Attachments attachments, BBTag tag) {
    for (Attachment attachment : attachments.getAttachmentList()) {
      if (attachment.id.is(id -> id.equals(tag.arguments.get("ID")))) return Option.some(attachment);
    }
    return Option.none();
  }

  private static BBTagSpec pairTag(String name, BBTagSpec.TagValueIsMandatory valueIsMandatory,
                                   BBTagSpec.DisableInnerTags disableInnerTags, BBTagSpec.IsBlock isBlock,
                                   Option<BBTagSpec.ValueValidator> validator) {
    return new BBTagSpec(name, BBTagSpec.NO_ARGUMENTS, validator, BBTagSpec.TagHasValue.YES, valueIsMandatory,
        BBTagSpec.IsPair.YES, disableInnerTags, isBlock);
  }

  private static String openingOrClosing(BBTagSpec spec, StyleToBBTagConverter.IsOpen isOpen, String value) {
    return isOpen == StyleToBBTagConverter.IsOpen.YES ? spec.generateOpening(Option.some(value)) : spec.generateClosing();
  }

  private static Iterable<CloneableStyle> styles(CloneableStyle style) {
    return Collections.singletonList(style);
  }

  /**
   * Color.parseColor throws IllegalArgumentException for text it cannot read; that becomes none.
   */
  private static Option<Integer> parseColor(String value) {
    try {
      return Option.some(Color.parseColor(value));
    } catch (IllegalArgumentException e) {
      return Option.none();
    }
  }

  /**
   * Styled text of the BB code; tags that are not registered, or not closed, stay as text.
   */
  public Spanned bbCodeToSpans(String text) {
    // The parser is built on each call from the current registrations.
    final BBParser parser = new BBParser();
    for (TagStyle<?> tagStyle : tagStyles) {
      parser.addSpec(tagStyle.spec);
    }
    final SpannableStringBuilder builder = new SpannableStringBuilder();
    appendNodes(builder, parser.parse(text));
    return builder;
  }

  private void appendNodes(SpannableStringBuilder builder, List<Object> nodes) {
    for (Object node : nodes) {
      // Text nodes are appended as they are.
      if (!(node instanceof BBTag)) {
        builder.append(node.toString());
        continue;
      }
      final BBTag tag = (BBTag) node;
      // The parser only knows specs from tagStyles, so this lookup finds the entry for each tag it
      // returns.
      final TagStyle<?> tagStyle = tagStyleOf(tag.spec);
      // Recorded before the children are appended so the span covers all nested text; inner spans
      // are set before outer ones.
      final int start = builder.length();
      try {
        if (tag.spec.isPair == BBTagSpec.IsPair.YES) {
          appendNodes(builder, tag.children);
        } else {
          builder.append(tagStyle.textOfTag.call(tag));
        }
        for (CloneableStyle style : tagStyle.spanFactory.createSpans(tag)) {
          // Exclusive edges keep text typed at either end of the range unstyled. A tag with no
          // inner text gives an empty span, which spansToBBCode skips, so empty tags are dropped
          // on the way back.
          builder.setSpan(style, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      } catch (Exception e) {
        // Callable1.call declares Exception, so it is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
  }

  private TagStyle<?> tagStyleOf(BBTagSpec spec) {
    for (TagStyle<?> tagStyle : tagStyles) {
      if (tagStyle.spec == spec) return tagStyle;
    }
    throw new IllegalStateException("no style for tag " + spec.name);
  }

  public String getBBCodeText() {
    return spansToBBCode(getText());
  }

  /**
   * The text with each registered style turned into its tags. A style without a closing tag
   * replaces the text it covers.
   */
  private String spansToBBCode(Spanned text) {
    final List<StyleRange> ranges = new ArrayList<>();
    for (TagStyle<?> tagStyle : tagStyles) {
      // getSpans also returns spans of subclasses; the class check below keeps only exact matches.
      for (Object span : text.getSpans(0, text.length(), tagStyle.styleClass)) {
        final StyleRange range = new StyleRange(text.getSpanStart(span), text.getSpanEnd(span), (CloneableStyle) span);
        // Empty ranges are skipped, and a span already collected under an earlier registration of
        // the same class is not added twice.
        if (span.getClass() == tagStyle.styleClass && !range.isEmpty() && !contains(ranges, range.style)) {
          ranges.add(range);
        }
      }
    }
    // Outer ranges first where several start at one position.
    Collections.sort(ranges, (left, right) -> left.start != right.start
        ? Integer.compare(left.start, right.start) : Integer.compare(right.end, left.end));

    final StringBuilder out = new StringBuilder();
    final List<StyleRange> open = new ArrayList<>();
    int next = 0;
    int position = 0;
    while (true) {
      // Runs before the end check, so when position reaches the text length every open range is
      // closed.
      closeEndedRanges(out, open, position);
      if (position >= text.length()) break;
      StyleRange replacing = null;
      // Opens every range starting here in sorted order; pair ranges stay open, while a range
      // without a closing tag stands in for the text it covers.
      for (; next < ranges.size() && ranges.get(next).start == position; next++) {
        final StyleRange range = ranges.get(next);
        out.append(tagStyleOf(range).convert(range.style, StyleToBBTagConverter.IsOpen.YES));
        if (tagStyleOf(range).spec.isPair == BBTagSpec.IsPair.YES) {
          open.add(range);
        } else {
          replacing = range;
        }
      }
      if (replacing != null) {
        // The covered text is skipped, and ranges starting inside it are dropped. When several
        // such ranges start at one position, the last in sort order, the shortest, sets the jump.
        position = replacing.end;
        while (next < ranges.size() && ranges.get(next).start < position) next++;
      } else {
        // Ranges ending after this character close at the start of the next iteration.
        out.append(text.charAt(position));
        position++;
      }
    }
    return out.toString();
  }

  /**
   * Closes the open ranges that end at the position; ranges opened after them are closed first and
   * opened again.
   */
  private void closeEndedRanges(StringBuilder out, List<StyleRange> open, int position) {
    // Finds the earliest opened range that has ended. Every range opened after it must close first
    // to keep nesting; those still running are reopened in their old order. Example: COLOR over
    // 0..3 and SIZE over 2..4 on "abcd" give [COLOR=..]ab[SIZE=n]c[/SIZE][/COLOR][SIZE=n]d[/SIZE].
    int lowest = open.size();
    for (int i = 0; i < open.size(); i++) {
      if (open.get(i).end <= position) {
        lowest = i;
        break;
      }
    }
    final List<StyleRange> reopened = new ArrayList<>();
    while (open.size() > lowest) {
      final StyleRange range = open.remove(open.size() - 1);
      out.append(tagStyleOf(range).convert(range.style, StyleToBBTagConverter.IsOpen.NO));
      // Popping goes from newest to oldest; inserting at the front restores the original opening
      // order.
      if (range.end > position) reopened.add(0, range);
    }
    for (StyleRange range : reopened) {
      out.append(tagStyleOf(range).convert(range.style, StyleToBBTagConverter.IsOpen.YES));
      open.add(range);
    }
  }

  private TagStyle<?> tagStyleOf(StyleRange range) {
    for (TagStyle<?> tagStyle : tagStyles) {
      // First registration wins when several register the same style class.
      if (tagStyle.styleClass == range.style.getClass()) return tagStyle;
    }
    throw new IllegalStateException("no tag for style " + range.style);
  }

  private static boolean contains(List<StyleRange> ranges, CloneableStyle style) {
    for (StyleRange range : ranges) {
      // Compared by identity, since the same span object can be found under more than one
      // registration.
      if (range.style == style) return true;
    }
    return false;
  }

  /**
   * Sets the text without telling the text watchers; the cursor goes to the end.
   */
  public void setTextSilently(CharSequence text) {
    // Calls super directly so the tracked list still holds the watchers to add back afterwards.
    final List<TextWatcher> watchers = new ArrayList<>(textWatchers());
    for (TextWatcher watcher : watchers) super.removeTextChangedListener(watcher);
    setText(text);
    // Puts the cursor after the new text rather than leaving it where setText puts it.
    setSelection(length());
    for (TextWatcher watcher : watchers) super.addTextChangedListener(watcher);
  }

  @Override
  public void addTextChangedListener(TextWatcher watcher) {
    // Tracked here because TextView offers no way to read its watchers back, and setTextSilently
    // needs them.
    textWatchers().add(watcher);
    super.addTextChangedListener(watcher);
  }

  @Override
  public void removeTextChangedListener(TextWatcher watcher) {
    textWatchers().remove(watcher);
    super.removeTextChangedListener(watcher);
  }

  private List<TextWatcher> textWatchers() {
    if (textWatchers == null) textWatchers = new ArrayList<>();
    return textWatchers;
  }

  /**
   * Inserts the text in place of the selection, or at the cursor.
   */
  public void insertText(String text) {
    insertTextWithStyles(text, Sequences.<CloneableStyle>empty());
  }

  public void insertTextWithStyles(String text, Sequence<CloneableStyle> styles) {
    final Editable editable = getText();
    // Selection ends are ordered because a selection can run backwards; getSelectionStart gives -1
    // with no selection, which becomes position 0.
    final int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
    final int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
    editable.replace(start, end, text);
    for (CloneableStyle style : styles) {
      if (style != null) {
        // Each non-null style covers exactly the inserted text.
        editable.setSpan(style, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
  }

  /**
   * Replaces the word before the cursor (what was typed to find the user, e.g. "@iva") with the
   * user's name shown as a mention, followed by a space.
   */
  public void insertMention(String userName, String userId) {
    final Editable editable = getText();
    // With no selection the end is -1 and becomes 0, so the mention goes at the start.
    final int end = Math.max(0, getSelectionEnd());
    int start = end;
    // Scans back to whitespace or the start of the text: in "hi @iva" with the cursor at 7, start
    // stops at 3, so "@iva" is replaced.
    while (start > 0 && !Character.isWhitespace(editable.charAt(start - 1))) {
      start--;
    }
    editable.replace(start, end, userName + " ");
    // The span covers the name but not the trailing space, so text typed after the space is not
    // part of the mention.
    editable.setSpan(new MentionStyle(userId, mentionColor), start, start + userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }
}
