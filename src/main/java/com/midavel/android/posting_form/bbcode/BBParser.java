/*
 * Parses BBCode text into a list of strings and BBTag nodes, and recognises only tags whose specs
 * were added beforehand. parse calls step until the text runs out. Each step pushes the text
 * before the next '[' as a string, then tries the specs in the order they were added. An opening
 * tag is pushed unclosed. A matching closing tag moves all later nodes into the children of the
 * nearest open tag of that spec. finish then turns tags that never closed back into text, flattens
 * tags with inner tags disabled, and merges adjacent strings at every level.
 */
package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Выполняет парсинг BBCode-текстов
 * <p>
 * Результатом парсинга является дерево {@link BBTag}-нов
 */
public class BBParser {
	private final Collection<BBTagSpec> specs = new LinkedList<>();

	public void addSpec(BBTagSpec spec) {
		specs.add(spec);
	}

	public void addSpecs(Collection<BBTagSpec> newSpecs) {
		specs.addAll(newSpecs);
	}

	public List<Object> parse(String text) {
		BBParserState state = new BBParserState(text);
		while (!state.isAtEnd()) {
			step(state);
		}
		finish(state, state.getNodes());
		return state.getNodes();
	}


	/**
	 * Заменяет незакрытые теги на соответствующие подстроки исходного текста
	 * и склеивает соседние строки
	 */
	private void finish(BBParserState state, List<Object> nodes) {
		for (int i = 0; i < nodes.size(); i++) {
			Object node = nodes.get(i);
			if (node instanceof BBTag) {
				final BBTag tag = (BBTag) node;
				// Unpaired tags were marked closed when they were pushed, so they stay as tags
				// with no children.
				if (tag.isClosed) {
					finish(state, tag.children);
					// Children are finished first, so unclosed inner tags are already text. With b
					// a paired spec, [code][b]x[/b][/code] keeps one child: "[b]x[/b]".
					if (tag.spec.disableInnerTags == BBTagSpec.DisableInnerTags.YES) {
						final String newStringContent = untagifySequence(tag.children);
						tag.children.clear();
						tag.children.add(newStringContent);
					}
					mergeStrings(tag.children);
				} else {
					// An unclosed tag never received children, so only its own opening text
					// replaces it.
					nodes.set(i, state.sourceText.substring(tag.start, tag.end));
				}
			}
		}
		mergeStrings(nodes);
	}

	/**
	 * A closed pair gives its whole text from the opening '[' to the closing ']'. An unpaired tag
	 * gives only its opening text.
	 */
	public static String untagify(Object object) {
		if (object instanceof BBTag) {
			BBTag tag = (BBTag) object;
			return tag.sourceText;
		} else {
			return object.toString();
		}
	}

	/**
	 * Вместо тегов возвращает их сырое содержание
	 */
	public static String untagifySequence(Iterable<Object> objects) {
		return StringUtils.join(
				Sequences.sequence(objects)
						.map(BBParser::untagify),
				"");
	}

	/**
	 * Each run of adjacent strings collapses into its first slot, so ["a", "b", tag, "c"] becomes
	 * ["ab", tag, "c"].
	 */
	private void mergeStrings(List<Object> nodes) {
		for (int i = 0; i < nodes.size(); i++) {
			final StringBuilder sb = new StringBuilder();
			if (nodes.get(i) instanceof String) {
				int j;
				for (j = i; j < nodes.size() && nodes.get(j) instanceof String; j++) {
					final String s = (String) nodes.get(j);
					sb.append(s);
				}
				// Removing j - i - 1 entries at i leaves one slot for the run, and the joined
				// string overwrites it.
				for (int k = 0; k < j - i - 1; k++) {
					nodes.remove(i);
				}
				nodes.set(i, sb.toString());
			}
		}
	}

	private void step(BBParserState state) {
		final StringBuilder sb = new StringBuilder();
		while (!state.isAtEnd() && !state.startsWith('[')) {
			sb.append(state.getChar());
			state.advancePosition();
		}

		if (sb.length() > 0) {
			state.push(sb.toString());
		}

		if (state.startsWith('[')) {
			final int tagStartPosition = state.getPosition();
			state.advancePosition();

			// это закрывающий тег?
			final boolean isClosingTag = state.startsWith('/');
			if (isClosingTag) {
				state.advancePosition();
			}

			boolean foundSpec = false;
			speclabel:
			for (BBTagSpec spec : specs) {
				// The name must be followed by '=', ']' or whitespace, so a spec named b does not
				// match [bold]. A name that ends exactly at the end of the text never matches.
				if (state.startsWith(spec.name)
						&& state.startsWith(ch -> isTagNameTerminator(ch), state.getPosition() + spec.name.length())) {
					state.skip(spec.name.length());

					Option<String> firstArgValue = Option.none();
					final Map<String, String> secondPassArguments = new HashMap<>();

					if (!isClosingTag) {
						if (spec.tagHasValue == BBTagSpec.TagHasValue.YES) {
							if (state.getChar() == '=') {
								state.advancePosition();
								// The value runs up to ']' or the end of the text. It may contain
								// whitespace only when the spec has no arguments; otherwise [t=a
								// b] gives the value "a".
								firstArgValue =
										Option.some(parseTagOrArgumentValue(state, spec.arguments.length == 0
												? AllowWhitespace.YES
												: AllowWhitespace.NO));
								// пройдем валидацию
								for (BBTagSpec.ValueValidator validator : spec.valueValidator) {
									// valueValidator is an Option, so the loop runs the single
									// validator if one is present. A rejection moves on to the
									// next spec.
									if (!validator.validate(spec.name, firstArgValue.get())) {
										continue speclabel;
									}
								}
							} else if (spec.tagValueIsMandatory == BBTagSpec.TagValueIsMandatory.YES) {
								continue;
							}
						}

						// Парсим аргументы
						if (!parseArguments(state, spec, secondPassArguments)) {
							continue;
						}

						// Проверим, все ли обязательные аргументы заданы
						final boolean allMandatoryArgumentsPresent = Sequences.sequence(spec.arguments)
								.map(arg -> secondPassArguments.containsKey(arg.name) || !arg.isMandatory)
								.fold(true, Functions.and);
						if (!allMandatoryArgumentsPresent) {
							continue;
						}
					}

					// если дальше идет `]`, то это `[tag]` или `[/tag]`
					if (state.startsWith(']')) {
						state.advancePosition();
						if (isClosingTag) {
							// Это закрывающий тег
							if (spec.isPair == BBTagSpec.IsPair.YES) {
								closeTag(state, spec, tagStartPosition);
							} else {
								// считаем его просто текстом
								state.push(state.sourceText.substring(tagStartPosition, state.getPosition()));
							}
						} else {
							// Это открывающий тег
							final BBTag tag = new BBTag(spec);
							tag.value = firstArgValue;
							tag.arguments.putAll(secondPassArguments);
							tag.start = tagStartPosition;
							tag.end = state.getPosition();
							tag.sourceText = state.sourceText.substring(tag.start, tag.end);
							// Unpaired tags are complete as soon as they open; paired ones wait
							// for closeTag.
							tag.isClosed = spec.isPair != BBTagSpec.IsPair.YES;
							state.push(tag);
						}
						// The loop stops here, so no later spec is tried from
						// the new position.
						foundSpec = true;
						break;
					}
				}
			}

			// Only the consumed part is pushed as text; the rest of the bracket is read as text by
			// the next step.
			if (!foundSpec) {
				state.push(state.sourceText.substring(tagStartPosition, state.getPosition()));
			}
		}
	}

	/**
	 * Searches backwards, so [b]x[b]y[/b] closes the second [b], which takes "y" as its child. Any
	 * node after the opening moves in, including unclosed tags of other specs. A closing tag with
	 * no match stays as text.
	 */
	private void closeTag(BBParserState state, BBTagSpec spec, int tagCloseStartPosition) {
		final List<Object> nodes = state.getNodes();
		boolean found = false;
		for (int i = nodes.size() - 1; i >= 0; i--) {
			final Object node = nodes.get(i);
			final BBTag tag = node instanceof BBTag ? (BBTag) node : null;
			if (tag != null && tag.spec == spec && !tag.isClosed) {
				tag.isClosed = true;
				found = true;

				tag.end = state.getPosition();
				tag.sourceText = state.sourceText.substring(tag.start, tag.end);

				// There is no increment because each remove shifts the next node into index j.
				for (int j = i + 1; j < nodes.size(); ) {
					tag.children.add(nodes.get(j));
					nodes.remove(j);
				}
				break;
			}
		}

		if (!found) {
			state.push(state.sourceText.substring(tagCloseStartPosition, state.getPosition()));
		}
	}

	/**
	 * Arguments are looked for in the order the spec declares them, each once. One that is absent
	 * from the text is skipped. A name not followed by '=', or a value that fails validation,
	 * rejects the spec. Names are matched as prefixes, with no check for a terminator.
	 */
	private boolean parseArguments(BBParserState state, BBTagSpec spec, Map<String, String> secondPassArguments) {
		for (BBTagSpec.Argument arg : spec.arguments) {
			skipWhitespace(state);

			if (state.startsWith(arg.name)) {
				state.skip(arg.name.length());

				if (!state.startsWith('=')) {
					return false;
				} else {
					state.advancePosition();
				}

				final String value = parseTagOrArgumentValue(state, AllowWhitespace.NO);
				// пройдем валидацию
				for (BBTagSpec.ValueValidator validator : spec.valueValidator) {
					if (!validator.validate(arg.name, value)) {
						return false;
					}
				}
				secondPassArguments.put(arg.name, value);
			}
		}

		return true;
	}

	private String parseTagOrArgumentValue(BBParserState state, AllowWhitespace allowSpaces) {
		final StringBuilder valueBuilder = new StringBuilder();
		while (!state.isAtEnd()
				&& !state.startsWith(']')
				&& (!(state.startsWith(Character::isWhitespace) && allowSpaces == AllowWhitespace.NO))) {
			valueBuilder.append(state.getChar());
			state.advancePosition();
		}
		return valueBuilder.toString();
	}

	private boolean isTagNameTerminator(char chr) {
		return chr == '=' || chr == ']' || Character.isWhitespace(chr);
	}

	private void skipWhitespace(BBParserState state) {
		while (state.startsWith(Character::isWhitespace)) {
			state.advancePosition();
		}
	}

	private enum AllowWhitespace {
		YES,
		NO
	}
}
