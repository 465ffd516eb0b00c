/*
 * Runs one chat command off the UI thread and hands the resulting JSON object, or null, to a
 * ChatCommandCallback on the UI thread. doInBackground takes the first ChatCmd, waits briefly, and
 * posts its fields as an HTTP form to either the load URL or the post URL from DataSource. A Load
 * response passes through processResponse, which stores chat posts not yet in the local database
 * inside one transaction before the JSON is returned. A Send response is only parsed. The database
 * helper and the optional device location are fixed at construction and read from the background
 * thread.
 */
package cz.solvivel.mystay.ui.activities.chat;

import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.models.Chat;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.net.OkFormParameters;
import cz.solvivel.mystay.net.OkHttpDownload;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatCommandTask extends AsyncTask<ChatCmd, Integer, JSONObject> {

private final DatabaseHelper dbHelper;
/**
 * May be null; a Send then goes out without a "gps" field.
 */
private final Location mCurrentLocation;	

	private ChatCommandCallback callback;
	
	public ChatCommandTask(ChatCommandCallback callback, DatabaseHelper dbCtx,
						   Location currentLocation) {
		
		this.callback = callback;
		
		dbHelper = dbCtx;
		mCurrentLocation = currentLocation;
	}

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(ChatCmd... params) {
		
		// One client instance is shared by both commands.
		OkHttpDownload web = OkHttpDownload.getInstance();


		try {

			final ChatCmd cmd;

			// Executing with no arguments leaves cmd null, so the task ends early and the callback
			// receives null.
			if (params.length > 0)
				cmd = params[0];
			else
				cmd = null;

            if (cmd == null) {
                return null;
            }

			switch (cmd.getCmd()) {

				case Load: {
                    // Pauses 500 ms before the request; an interruption lands in the outer catch
                    // and the result becomes null.
                    Thread.sleep(500);

                    String url = DataSource.getLoadChatUrl();
                    
					OkFormParameters form = new OkFormParameters();
                    form.clear();
                    form.add("who", cmd.who);
                    form.add("uid", cmd.uid);
                    form.add("id_content", cmd.id_content);
                    form.add("rows", cmd.rows);
                    form.add("last", cmd.last);

					String response = web.post(new URL(url), form);
					
					// A null or empty body returns null without touching the database.
					if (!TextUtils.isEmpty(response))
						return processResponse(response);

					return null;
				}

				case Send:
				{
                    Thread.sleep(500);

                    String url = DataSource.getPostChatUrl();
                    
					// GPS Location
					String gps_pos = null;

                    if (mCurrentLocation != null) {
                        try {

                            // Builds "lat,lon" with a dot decimal separator, e.g. 50.0875 and
                            // 14.4213 give "50.0875,14.4213"; any exception leaves gps_pos null.
                            double lat = mCurrentLocation.getLatitude();
                            double lon = mCurrentLocation.getLongitude();

                            String latS = String.valueOf(lat).replaceAll(",", ".");
                            String lonS = String.valueOf(lon).replaceAll(",", ".");

                            gps_pos = latS + "," + lonS;

                        } catch (Exception ignored) {}
                    }
					
					OkFormParameters form = new OkFormParameters();
                    form.clear();
                    form.add("who", cmd.who);
                    form.add("uid", cmd.uid);
                    form.add("message", cmd.message);

                    if (mCurrentLocation != null && !TextUtils.isEmpty(gps_pos)) {
                        form.add("gps", gps_pos);
                    }

                    form.add("device", cmd.device);
                    form.add("name", cmd.name);
                    form.add("e-mail", "guest@mail.example");
                    form.add("id_content", cmd.id_content);

					String response = web.post(new URL(url), form);
					
					// Unlike Load, nothing is stored here; unparsable JSON falls through to break
					// and the method returns null.
					if (!TextUtils.isEmpty(response)) {
						try {
							return new JSONObject(response);
						} catch (Exception ignored) { }
					}
											
					break;
				}
			}
		}
		catch (Exception e) { }

		return null;
	}
	
	/**
	 * Returns the parsed response even when storing fails, and null only when the text is not
	 * valid JSON. Each "data" item goes through Chat.Parse and is saved only when no post with the
	 * same id_message exists yet, so repeated loads don't duplicate rows.
	 */
	private JSONObject processResponse(String response) {
		
		JSONObject json = null;
		
		try {
			
			json = new JSONObject(response);
			
			if (json.has("data")) {
				JSONArray data = json.getJSONArray("data");
				if (data != null) {
					try {
						dbHelper.beginTransaction();
						
						for (int i = 0; i < data.length(); i++) {
							
							JSONObject item = data.getJSONObject(i);
							if (item == null)
								continue;
							
							Chat chat = Chat.Parse(item);
							
							if (chat != null) {
							
								// A non-numeric id_message throws here, ending the loop before
								// setTransactionSuccessful is reached.
								if (dbHelper.loadChatPostById(Integer.valueOf(chat.id_message)) == null)
									dbHelper.saveChatPost(chat);
							}
						}
						
						dbHelper.setTransactionSuccessful();
					} 
					catch (Exception e) {
						
						e.printStackTrace();
					} 
					finally {
						
						// Ends the transaction on every path, whether the batch succeeded or an
						// exception was logged.
						if (dbHelper.inTransaction())
							dbHelper.endTransaction();
					}
				}
			}
		}
		catch (Exception e) {
			json = null;
		}
		
		return json;
	}

	@Override
	protected void onProgressUpdate(Integer... values) { }

	@Override
	protected void onPostExecute(JSONObject json) {

        // Runs on the UI thread; the callback must accept null, which every failure path produces.
        callback.processCmdTaskResult(json);
    }
}
