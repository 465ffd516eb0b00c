/*
 * Public-field holder for a download record, with no behaviour.
 */
package cz.solvivel.mystay.models;

public class DownloadStatus {
	public long ID;
	public int status;
	public long lenght;
	public String localUri = null;
	public int reason;
	public long timestamp = 0;
}
