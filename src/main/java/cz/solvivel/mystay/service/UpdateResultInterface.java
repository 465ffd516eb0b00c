/*
 * Callback an update run uses to report its outcome and an optional result.
 */
package cz.solvivel.mystay.service;

import java.io.Serializable;

public interface UpdateResultInterface {
    void sendResultBroadcast(boolean updated, UpdateService2.RequestType requestType, Serializable resultObject);
}
