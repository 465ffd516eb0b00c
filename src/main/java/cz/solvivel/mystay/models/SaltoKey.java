/*
 * Stores an access key with a validity window as an ORMLite row in the "salto_keys" table. isValid
 * checks that window against the current clock and also requires a non-empty key.
 */
package cz.solvivel.mystay.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "salto_keys")
public class SaltoKey {

    @DatabaseField(canBeNull = true)
    private String accessKey;

    @DatabaseField(canBeNull = false, columnName = "start", defaultValue = "-1")
    private Long validityStart;

    @DatabaseField(canBeNull = false, columnName = "end", defaultValue = "-1")
    private Long validityEnd;

    public SaltoKey() {
        // All persisted classes must define a no-arg constructor with at least package visibility
    }

    public SaltoKey(String accessKey, long startTimestamp, long endTimestamp) {
        this.accessKey = accessKey;
        this.validityStart = startTimestamp;
        this.validityEnd = endTimestamp;
    }

    public String getAccessKey() {
        return accessKey;
    }

    /**
     * Valid when start <= now < end, where -1 on either bound leaves that side open; now comes
     * from System.currentTimeMillis. E.g. with start -1 and end 5000, now 4999 is valid and now
     * 5000 is not. A null or empty key fails regardless.
     */
    public boolean isValid() {
        boolean result = false;
        long currentTime = System.currentTimeMillis();

        if((currentTime >= validityStart || validityStart == -1) &&
                (currentTime < validityEnd || validityEnd == -1)) {
            result = true;
        }

        if(accessKey == null || accessKey.isEmpty()) {
            result = false;
        }

        return result;
    }

    @Override
    public String toString() {
        return "SaltoKey{" +
                "accessKey='" + accessKey + '\'' +
                ", validityStart=" + validityStart +
                ", validityEnd=" + validityEnd +
                '}';
    }
}
