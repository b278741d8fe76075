/* Stand-in for the posprinter SDK's UiExecute: the answer to one printer call, given on the main thread. */
package net.posprinter.posprinterface;

public interface UiExecute {
    void onsucess();

    void onfailed();
}
