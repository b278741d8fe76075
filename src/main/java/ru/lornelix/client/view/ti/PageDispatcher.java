package ru.lornelix.client.view.ti;

/**
 * Callback through which a PageFragment reports a finished step, asks for a refresh and announces
 * that it has resumed.
 */
public interface PageDispatcher {
    void done(PageFragment fragment);

    void update();

    void onResume(PageFragment fragment);
}
