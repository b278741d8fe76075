/*
 * Receives a step's final upload status as one of the three constants declared here.
 */
package ru.lornelix.client.remote.fastupload;

import ru.lornelix.client.storage.StepScheme;

public interface DoneHandler {

    int STATUS_OFFLINE = 0;
    int STATUS_COMPLETE = 1;
    int STATUS_ERROR = -1;

    void done(StepScheme step, int status);
}
