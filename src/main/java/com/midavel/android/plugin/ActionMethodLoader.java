/*
 * Finds the JsAPI-annotated methods of a Cordova plugin class and of the module classes listed in
 * its UseModules annotation, tagging each with its origin. Before returning, it rejects modules
 * listed twice, method names that occur more than once across all sources, and action methods that
 * do not return void. Each of these failures has its own ModuleLoadingException subclass. A second
 * entry point runs the same method checks for a single module class.
 */
package com.midavel.android.plugin;

import android.support.annotation.NonNull;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Group;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.cordova.CordovaPlugin;

class ActionMethodLoader {

	private final Class<? extends CordovaPlugin> pluginClass;

	/**
	 * Pairs a reflected Method with the way its JSON arguments are to be passed.
	 */
	public static class ActionMethod {

		public final JsAPI.DeserializeArguments deserializeArguments;
		public final Method method;

		public ActionMethod(Method method, JsAPI.DeserializeArguments deserializeArguments) {
			this.method = method;
			this.deserializeArguments = deserializeArguments;
		}
	}

	/**
	 * The two factories are the only way to build an origin, so exactly one of the two Options is
	 * defined and the other is empty.
	 */
	public static class ActionMethodOrigin {

		public static ActionMethodOrigin fromModule(Class<? extends PluginModule> moduleClass) {
			return new ActionMethodOrigin(Option.some(moduleClass), Option.none());
		}

		public static ActionMethodOrigin fromPlugin(Class<? extends CordovaPlugin> pluginClass) {
			return new ActionMethodOrigin(Option.none(), Option.some(pluginClass));
		}

		private final Option<Class<? extends PluginModule>> moduleClass;
		private final Option<Class<? extends CordovaPlugin>> pluginClass;

		private ActionMethodOrigin(Option<Class<? extends PluginModule>> moduleClass, Option<Class<? extends CordovaPlugin>> pluginClass) {
			this.moduleClass = moduleClass;
			this.pluginClass = pluginClass;
		}

		public boolean isFromModule() {
			return moduleClass.isDefined();
		}

		/**
		 * get on an empty Option throws, so callers check isFromModule first.
		 */
		public Class<? extends PluginModule> getModuleClass() {
			return moduleClass.get();
		}

		/**
		 * Equality and hash use both Options. Origins can therefore serve as map keys, and two
		 * module origins match only for the same module class.
		 */
		@Override
		public boolean equals(Object o) {
			return Fn.tryCast(o, ActionMethodOrigin.class).is(
					oo -> moduleClass.equals(oo.moduleClass) && pluginClass.equals(oo.pluginClass)
			);
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder()
					.append(moduleClass)
					.append(pluginClass)
					.toHashCode();
		}
	}

	public ActionMethodLoader(Class<? extends CordovaPlugin> pluginClass) {
		this.pluginClass = pluginClass;
	}

	/**
	 * Plugin methods come first, followed by each module's methods in annotation order.
	 */
	public List<Pair<ActionMethodOrigin, ActionMethod>> loadActionMethods() {

		Sequence<Class<? extends PluginModule>> moduleClasses = getModuleClasses();

		Sequence<Pair<ActionMethodOrigin, ActionMethod>> actionMethods = collectActionMethods(pluginClass)
				.map(i -> Pair.pair(ActionMethodOrigin.fromPlugin(pluginClass), i))
				.join(
						Sequences.sequence(moduleClasses).flatMap(
								moduleClass -> collectActionMethods(moduleClass)
										.map(i -> Pair.pair(ActionMethodOrigin.fromModule(moduleClass), i))));

		List<Pair<ActionMethodOrigin, ActionMethod>> actionMethodList = actionMethods.toList();

		// Duplicates are found by name alone, so overloads count, as does the same name in the
		// plugin and in a module. For example, openLeft declared in both the plugin and
		// DrawerModule throws DuplicateActionMethodsException.
		enforceNoMethodDuplicates(actionMethodList, duplicates -> {

			// The message lists each duplicated name followed by its indented method signatures,
			// with groups separated by dashed lines.
			String errorMessage = "the following action methods have duplicates:\n" +
					Sequences.sequence(duplicates)
							.map(duplicate -> duplicate.key() + ":" + "\n" +
									duplicate.map(method -> "    " + method.method.toString())
											.appendTo(new StringBuilder(), "\n"))
							.appendTo(new StringBuilder(), "", "\n" + "------------------------" + "\n", "\n" + "------------------------");

			throw new DuplicateActionMethodsException(errorMessage);
		});

		// Runs only after the duplicate check passes; the first method that does not return void
		// stops loading with WrongReturnTypeException.
		Sequences.sequence(actionMethodList)
				.map(Pair::second)
				.each(Fn.toCallable(m -> enforceActionMethodCorrectness(m.method)));

		return actionMethodList;
	}

	public List<Pair<ActionMethodOrigin, ActionMethod>> loadActionMethods(Class<? extends PluginModule> moduleClass) {

		// Wrapping one class in a sequence lets this reuse the same flatMap pipeline as the
		// multi-module case; the plugin class and UseModules are not consulted here.
		List<Pair<ActionMethodOrigin, ActionMethod>> actionMethods = Sequences.sequence(Sequences.sequence(moduleClass))
				.flatMap(
						moduleClass0 -> collectActionMethods(moduleClass0)
								.map(actionMethod -> Pair.pair(ActionMethodOrigin.fromModule(moduleClass0), actionMethod)))
				.toList();

		enforceNoMethodDuplicates(actionMethods, duplicates -> {

			String errorMessage = "the following action methods have duplicates:\n" +
					Sequences.sequence(duplicates)
							.map(duplicate -> duplicate.key() + ":" + "\n" +
									duplicate.map(method -> "    " + method.method.toString())
											.appendTo(new StringBuilder(), "\n"))
							.appendTo(new StringBuilder(), "", "\n" + "------------------------" + "\n", "\n" + "------------------------");

			throw new DuplicateActionMethodsException(errorMessage);
		});

		Sequences.sequence(actionMethods)
				.map(Pair::second)
				.each(Fn.toCallable(i -> enforceActionMethodCorrectness(i.method)));

		return actionMethods;
	}

	@NonNull
	private Sequence<Class<? extends PluginModule>> getModuleClasses() {
		Sequence<Class<? extends PluginModule>> moduleClasses = Option.option(pluginClass.getAnnotation(UseModules.class))
				.map(useModules -> Sequences.sequence(useModules.value()))
				.getOrElse(Sequences::empty);

		enforceNoModuleDuplicates(moduleClasses, duplicates -> {
			String duplicatesString = Sequences.sequence(duplicates).map(Class::getSimpleName).appendTo(new StringBuilder(), ", ").toString();
			throw new DuplicateModulesException(String.format(
					"duplicate module classes in UseModule annotation of class %s: %s",
					pluginClass.getName(), duplicatesString));
		});
		return moduleClasses;
	}

	private void enforceNoModuleDuplicates(
			Iterable<Class<? extends PluginModule>> moduleClasses,
			Fn.VoidUnary<Iterable<Class<? extends PluginModule>>> onDuplicates
	) {
		// Classes are grouped by identity, and each class appearing more than once is reported
		// once; for example [A, B, A] reports A.
		Collection<Class<? extends PluginModule>> duplicates = Sequences.sequence(moduleClasses)
				.groupBy(Fn::identity)
				.filter(group -> group.size() > 1)
				.<Class<? extends PluginModule>>map(Group::key)
				.toList();

		if (!duplicates.isEmpty()) {
			onDuplicates.apply(duplicates);
		}
	}

	/**
	 * getDeclaredMethods returns only methods declared on this class, including private ones, so
	 * annotated methods inherited from superclasses are not collected.
	 */
	private Sequence<ActionMethod> collectActionMethods(Class<?> clazz) {
		return Sequences.sequence(clazz.getDeclaredMethods())
				// get method & its annotation
				.map(method -> Pair.pair(method, method.getAnnotation(JsAPI.class)))
				// pick only cordova action methods
				.filter(methodAnnotationPair -> methodAnnotationPair.second() != null)
				// convert remaining pairs into ActionMethod instances
				.map(methodAnnotationPair -> new ActionMethod(
						methodAnnotationPair.first(), methodAnnotationPair.second().deserializeArguments()));
	}

	private void enforceNoMethodDuplicates(Iterable<Pair<ActionMethodOrigin, ActionMethod>> actionMethods, Fn.VoidUnary<Iterable<Group<String, ActionMethod>>> onDuplicates) {

		// The regrouping keeps only the ActionMethod from each pair, so the origin does not appear
		// in the error report.
		List<Group<String, ActionMethod>> groups = Sequences.sequence(actionMethods)
				.groupBy(method -> method.second().method.getName())
				.filter(g -> g.size() > 1)
				.map(group -> new Group<>(group.key(), group.map(Pair::second)))
				.toList();

		if (!groups.isEmpty()) {
			onDuplicates.apply(groups);
		}
	}

	private void enforceActionMethodCorrectness(Method actionMethod) {
		// Only the primitive void passes; the boxed Void type is also rejected.
		if (actionMethod.getReturnType() != void.class) {
			throw new WrongReturnTypeException(
					String.format("method return type is not void: %s", actionMethod));
		}
	}

	/**
	 * All loading errors share this unchecked base, so callers can catch one type.
	 */
	public static class ModuleLoadingException extends RuntimeException {
		public ModuleLoadingException(String message) {
			super(message);
		}
	}

	public static class DuplicateModulesException extends ModuleLoadingException {
		public DuplicateModulesException(String message) {
			super(message);
		}
	}

	public static class DuplicateActionMethodsException extends ModuleLoadingException {
		public DuplicateActionMethodsException(String message) {
			super(message);
		}
	}

	public static class WrongReturnTypeException extends ModuleLoadingException {
		public WrongReturnTypeException(String message) {
			super(message);
		}
	}
}
