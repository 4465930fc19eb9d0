// Stand-in for totallylazy's LogicalPredicate: the type of the predicates that Predicates and Not
// build.
package com.googlecode.totallylazy.predicates;

import com.googlecode.totallylazy.Predicate;

public abstract class LogicalPredicate<T> implements Predicate<T> {
}
