/*
 * Stand-in for the core SDK's reactive library (airx): a handle to stop hearing an Observable.
 */
package im.getsocial.airx;

public interface Subscription {
    boolean isUnsubscribed();

    void unsubscribe();
}
