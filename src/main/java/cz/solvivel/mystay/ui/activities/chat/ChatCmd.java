/*
 * Holds one chat command's parameters for ChatCommandTask. The constructor sets defaults: a hashed
 * device id, who 1, 50 rows, last 0 and a generic device name. ChatActivity then overwrites uid,
 * rows and last, and for a Send it also sets the message fields.
 */
package cz.solvivel.mystay.ui.activities.chat;

import android.app.Activity;

import cz.solvivel.mystay.utils.OSUtils;

public class ChatCmd {

    public String    message;
    public String    gps;
    public String    name;
    public String    uid;
    public int       who;
    public int       rows;
    public int       last;
    public int       id_content;
    public String    device;
    public ChatActivity.ChatCommand  mCmd = null;


    public ChatActivity.ChatCommand getCmd() {
        return mCmd;
    }

    public ChatCmd(Activity appContext, ChatActivity.ChatCommand command, int chat_id_content) {
        mCmd = command;
        uid = OSUtils.getUniqueHashed(appContext);
        who = 1;
        rows = 50;
        last = 0;
        id_content = chat_id_content;
        device = "Android device";
    }
}
