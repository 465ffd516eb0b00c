/*
 * Carries two flags from an update check: whether a newer app build exists and whether installing
 * it is mandatory.
 */
package cz.solvivel.mystay.update.model;

import java.io.Serializable;

public class VersionCheckResponse implements Serializable {

    private boolean newVersionAvailable;

    private boolean newVersionMandatory;

    public boolean isNewVersionMandatory() {
        return newVersionMandatory;
    }

    public boolean isNewVersionAvailable() {
        return newVersionAvailable;
    }
}
