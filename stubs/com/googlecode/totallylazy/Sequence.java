// Stand-in for totallylazy's Sequence: a lazy sequence over an iterable. map, filter, flatMap,
// take, unique, sort, groupBy, join and cons compute nothing until iterated, and compute again on
// every iteration.
package com.googlecode.totallylazy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class Sequence<T> implements Iterable<T> {

    public <S> Sequence<S> map(Callable1<? super T, ? extends S> callable) {
        return Sequences.sequence(() -> {
            Iterator<T> iterator = iterator();
            return new Iterator<S>() {
                @Override public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override public S next() {
                    return Callers.call(callable, iterator.next());
                }
            };
        });
    }

    public <S> Sequence<S> flatMap(Callable1<? super T, ? extends Iterable<? extends S>> callable) {
        return Sequences.flatten(map(callable));
    }

    public Sequence<T> filter(Predicate<? super T> predicate) {
        return flatMap(t -> predicate.matches(t) ? Sequences.one(t) : Sequences.<T>empty());
    }

    /** The first n elements (fewer if the sequence is shorter); works on endless sequences. */
    public Sequence<T> take(int n) {
        return Sequences.sequence(() -> {
            Iterator<T> iterator = iterator();
            return new Iterator<T>() {
                int left = n;

                @Override public boolean hasNext() {
                    return left > 0 && iterator.hasNext();
                }

                @Override public T next() {
                    if (left <= 0) throw new NoSuchElementException();
                    left--;
                    return iterator.next();
                }
            };
        });
    }

    /** Drops repeated elements (by equals), keeping the first of each. */
    public Sequence<T> unique() {
        return Sequences.sequence(() -> {
            Set<T> seen = new HashSet<>();
            return filter(seen::add).iterator();
        });
    }

    public Sequence<T> sort(Comparator<? super T> comparator) {
        return Sequences.sequence(() -> {
            List<T> list = toList();
            Collections.sort(list, comparator);
            return list.iterator();
        });
    }

    /** Groups by key, in the order each key first appears. */
    public <K> Sequence<Group<K, T>> groupBy(Callable1<? super T, ? extends K> callable) {
        return Sequences.sequence(() -> {
            Map<K, List<T>> groups = new LinkedHashMap<>();
            for (T t : this) {
                K key = Callers.call(callable, t);
                List<T> group = groups.get(key);
                if (group == null) groups.put(key, group = new ArrayList<>());
                group.add(t);
            }
            List<Group<K, T>> result = new ArrayList<>();
            for (Map.Entry<K, List<T>> entry : groups.entrySet())
                result.add(new Group<>(entry.getKey(), entry.getValue()));
            return result.iterator();
        });
    }

    /** This sequence followed by the other. */
    public Sequence<T> join(Iterable<? extends T> other) {
        return Sequences.join(this, other);
    }

    /** The element followed by this sequence. */
    public Sequence<T> cons(T t) {
        return Sequences.join(Sequences.one(t), this);
    }

    public Option<T> find(Predicate<? super T> predicate) {
        for (T t : this)
            if (predicate.matches(t)) return Option.some(t);
        return Option.none();
    }

    public <S> S fold(S seed, Callable2<? super S, ? super T, ? extends S> callable) {
        S result = seed;
        for (T t : this)
            result = Functions.call(callable, result, t);
        return result;
    }

    /** Folds from the first element; fails on an empty sequence. */
    public T reduce(Callable2<? super T, ? super T, ? extends T> callable) {
        Iterator<T> iterator = iterator();
        if (!iterator.hasNext()) throw new NoSuchElementException("reduce of an empty sequence");
        T result = iterator.next();
        while (iterator.hasNext())
            result = Functions.call(callable, result, iterator.next());
        return result;
    }

    public void each(Callable1<? super T, ?> callable) {
        for (T t : this)
            Callers.call(callable, t);
    }

    public int size() {
        int size = 0;
        for (Iterator<T> iterator = iterator(); iterator.hasNext(); iterator.next())
            size++;
        return size;
    }

    public List<T> toList() {
        List<T> list = new ArrayList<>();
        for (T t : this)
            list.add(t);
        return list;
    }

    public Set<T> toSet() {
        Set<T> set = new LinkedHashSet<>();
        for (T t : this)
            set.add(t);
        return set;
    }

    public <A extends Appendable> A appendTo(A appendable, String separator) {
        return appendTo(appendable, "", separator, "");
    }

    /** Writes start, the elements (String.valueOf) between separators, then end. */
    public <A extends Appendable> A appendTo(A appendable, String start, String separator, String end) {
        try {
            appendable.append(start);
            boolean first = true;
            for (T t : this) {
                if (!first) appendable.append(separator);
                appendable.append(String.valueOf(t));
                first = false;
            }
            appendable.append(end);
            return appendable;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
