/*
 * Stand-in for the core SDK's reactive library (airx): a stream of values; each value pushed with
 * onNext reaches every action subscribed at that moment.
 */
package im.getsocial.airx;

import im.getsocial.airx.functions.Action1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Observable<T> {
    private final List<Action1<T>> actions = new CopyOnWriteArrayList<>();

    public Subscription subscribe(final Action1<T> action) {
        actions.add(action);
        return new Subscription() {
            @Override
            public boolean isUnsubscribed() {
                return !actions.contains(action);
            }

            @Override
            public void unsubscribe() {
                actions.remove(action);
            }
        };
    }

    public void onNext(T value) {
        for (Action1<T> action : actions) {
            action.call(value);
        }
    }
}
