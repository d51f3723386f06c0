/*
 * Stand-in for the core SDK's reactive library (airx): a one-argument action.
 */
package im.getsocial.airx.functions;

public interface Action1<T> {
    void call(T value);
}
