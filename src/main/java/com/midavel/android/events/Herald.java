/*
 * Herald is an in-process event bus whose public methods all lock on the instance. subscribe
 * records a subscriber, an event type and a handler. post either forwards the event to a proxy
 * Herald or calls each handler whose type accepts the event. The unsubscribe methods remove
 * entries whose subscriber is the same object.
 */
package com.midavel.android.events;

import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequences;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class Herald {

    /**
     * Insertion order is kept, so handlers run in the order they subscribed. Duplicates are not
     * rejected: a handler subscribed twice runs twice per event.
     */
    private final Collection<Subscription> subscriptions = new LinkedList<Subscription>();
    private Option<Herald> proxy = Option.none();

    public synchronized <Subscriber, Event> void subscribe(Subscriber subscriber, Class<Event> eventClass, EventHandler<Event> eventHandler) {
        subscriptions.add(new Subscription(subscriber, eventClass, eventHandler));
    }

    public synchronized <Subscriber> void unsubscribe(Subscriber subscriber) {
        subscriptions.removeAll(filterSubscriptions(new Predicate<Subscription>() {
            @Override public boolean matches(Subscription subscription) {
                return subscription.subscriber == subscriber;
            }
        }));
    }

    public synchronized <Subscriber, Event> void unsubscribe(Subscriber subscriber, Class<Event> eventClass) {
        subscriptions.removeAll(filterSubscriptions(new Predicate<Subscription>() {
            @Override public boolean matches(Subscription subscription) {
                // isAssignableFrom also matches supertypes, so unsubscribe(s, String.class) drops
                // s's subscriptions to Object as well as to String.
                return subscription.subscriber == subscriber && subscription.eventClass.isAssignableFrom(eventClass);
            }
        }));
    }

    public synchronized void setProxy(Herald proxy) {
        // Passing null yields none and clears the proxy; only a Herald proxying straight to itself
        // is rejected.
        this.proxy = Option.option(proxy);
        if (this.proxy.filter(new Predicate<Herald>() {
            @Override public boolean matches(Herald herald) {
                return herald == Herald.this;
            }
        }).isDefined())
            throw new IllegalArgumentException("proxying a Herald through itself");
    }

    // Events go to the proxy when one is set, otherwise to every matching local subscription.
    public synchronized void post(Object event) {
        if (proxy.isDefined())
            proxy.get().post(event);
        else
            for (Subscription subscription : filterSubscriptions(new Predicate<Subscription>() {
                @Override public boolean matches(Subscription subscription) {
                    // isInstance matches subclasses, so an Integer event reaches both Number and
                    // Object subscribers, while a null event matches none.
                    return subscription.eventClass.isInstance(event);
                }
            }))
                subscription.eventHandler.handleEvent(event);
    }

    private List<Subscription> filterSubscriptions(Predicate<Subscription> predicate) {
        return Sequences.sequence(subscriptions).filter(predicate).toList();
    }

    private static class Subscription {

        public final Object subscriber;
        /**
         * Raw types let one collection hold handlers for any event type; post passes the event to
         * handleEvent unchecked.
         */
        public final Class eventClass;
        public final EventHandler eventHandler;

        public Subscription(Object subscriber, Class eventClass, EventHandler eventHandler) {
            this.subscriber = subscriber;
            this.eventClass = eventClass;
            this.eventHandler = eventHandler;
        }
    }

    public interface EventHandler<T> {
        void handleEvent(T event);
    }
}
