/* Stand-in for the posprinter SDK's IMyBinder: the printer calls PosprinterService's binder offers. */
package net.posprinter.posprinterface;

public interface IMyBinder {
    void connectBtPort(String address, UiExecute execute);

    void write(byte[] data, UiExecute execute);

    void acceptdatafromprinter(UiExecute execute);

    void writeDataByYouself(UiExecute execute, ProcessData processData);

    void disconnectCurrentPort(UiExecute execute);
}
