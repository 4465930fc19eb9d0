/*
 * One parsed tag: its spec, optional value, named arguments and child nodes. It also has
 * package-private fields that the parser fills: source offsets, the tag's source text, and whether
 * it was closed. toString renders a debug tree such as "~ [url=x title=y]", followed by each child
 * on its own line prefixed with "-- ". The nested Argument is a name/value pair that
 * BBTagSpec.generateOpening writes out.
 */
package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BBTag {
	public final BBTagSpec spec;
	public final String name;

	public Option<String> value = Option.none();
	public final Map<String, String> arguments = new HashMap<>();
	public final List<Object> children = new ArrayList<>();
	int start = 0;
	int end = 0;
	String sourceText = "";

	boolean isClosed = false;

	public BBTag(BBTagSpec spec) {
		this.spec = spec;
		this.name = spec.name;
	}

	@Override
	public String toString() {
		String valueText = value.isDefined() ? String.format("%s=%s", name, value.get()) : name;
		String argsText = StringUtils.join(Sequences.sequence(arguments.entrySet())
				.map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue())), " ");
		String childrenStrings = StringUtils.join(Sequences.sequence(children)
				.map(obj -> "\n-- " + obj.toString()), "");
		return String.format("~ [%s%s]%s", valueText, arguments.isEmpty() ? "" : " " + argsText, childrenStrings);
	}

	public static class Argument {
		public final String name;
		public final String value;

		public Argument(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
