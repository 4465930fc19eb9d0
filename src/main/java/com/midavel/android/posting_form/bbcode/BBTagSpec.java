package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Option;

/**
 * Информация о теге, по которой будет выполнено его распознавание
 */
public class BBTagSpec {
	/**
	 * Имя тега
	 */
	public final String name;

	/**
	 * Массив допустимых аргументов тега
	 */
	public final Argument[] arguments;
	/**
	 * Проверка валидности значения тега и его аргументов.
	 * Валидация тега вида [tag=value arg=value]
	 */
	public final Option<ValueValidator> valueValidator;
	/**
	 * Флаг, указывающий, поддерживает ли тег значение (тег встречается в форме [tag=value])
	 */
	public final TagHasValue tagHasValue;
	/**
	 * Флаг, указывающий, является ли значение обязательным
	 */
	public final TagValueIsMandatory tagValueIsMandatory;
	/**
	 * Флаг, указывающий, парный ли тег
	 */
	public final IsPair isPair;
	/**
	 * Флаг, указывающий, что все теги внутри не будут разобраны
	 */
	public final DisableInnerTags disableInnerTags;
	/**
	 * Флаг, указывающий, что это блочный тег
	 */
	public final IsBlock isBlock;

	/**
	 * Shared empty array for specs with no arguments.
	 */
	public static final Argument[] NO_ARGUMENTS = new Argument[0];


	public BBTagSpec(String name, Argument[] arguments, Option<ValueValidator> valueValidator, TagHasValue tagHasValue,
					 TagValueIsMandatory tagValueIsMandatory, IsPair isPair, DisableInnerTags disableInnerTags, IsBlock isBlock) {
		this.name = name;
		this.arguments = arguments;
		this.valueValidator = valueValidator;
		this.tagHasValue = tagHasValue;
		this.tagValueIsMandatory = tagValueIsMandatory;
		this.isPair = isPair;
		this.disableInnerTags = disableInnerTags;
		this.isBlock = isBlock;
	}

	/**
	 * Builds an opening tag, for example "[url=x a=1]"; values are not escaped.
	 */
	public String generateOpening(Option<String> firstArgValue, BBTag.Argument... args) {
		StringBuilder b = new StringBuilder();
		b.append('[').append(name);

		if (firstArgValue.isDefined()) {
			b.append('=').append(firstArgValue.get());
		}
		for (BBTag.Argument arg : args) {
			b.append(' ').append(arg.name).append('=').append(arg.value);
		}

		return b.append(']').toString();
	}

	public String generateClosing() {
		return String.format("[/%s]", this.name);
	}


	/** аргумент в теге ( name=value ) */
	public static class Argument {
		public final String name;
		public final boolean isMandatory;

		public static Argument mandatory(String name) {
			return new Argument(name, true);
		}

		public static Argument optional(String name) {
			return new Argument(name, false);
		}

		private Argument(String name, boolean isMandatory) {
			this.name = name;
			this.isMandatory = isMandatory;
		}
	}

	/** метод который проверяет, валидно ли значение в открывающем теге */
	public interface ValueValidator {
		boolean validate(String tagName, String value);
	}


	/** имеет ли тег значение (имеет вид [tag] или [tag=value]) */
	public enum TagHasValue {
		NO,
		YES
	}

	/** является ли значение тега обязательным */
	public enum TagValueIsMandatory {
		NO,
		YES
	}

	/** является ли тег парным (имеет вид [tag][/tag]) */
	public enum IsPair {
		NO,
		YES
	}

	/** флаг, нужно ли парсить внутренности этого тега */
	public enum DisableInnerTags {
		NO,
		YES
	}

	/** является ли тег блочным */
	public enum IsBlock {
		NO,
		YES
	}
}
