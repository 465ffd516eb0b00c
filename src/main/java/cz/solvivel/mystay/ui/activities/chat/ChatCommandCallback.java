/*
 * Delivers a chat command's JSON result; ChatActivity treats null as a communication error.
 */
package cz.solvivel.mystay.ui.activities.chat;

import org.json.JSONObject;

public interface ChatCommandCallback {
    public void processCmdTaskResult(JSONObject json);
}
