/*
 * Holds one chat channel's state, drawn from the stored channel list and the local database. Both
 * constructors set the listed fields and then loadFromDatabase adds the stored last message time
 * and unseen keys. saveToFile writes those back as one row, with the keys joined by commas. The
 * Firebase references, the listeners and messagesMap are only held here; no method of the class
 * reads them.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.taldarel.roomSql.ImChannelsDb;
import com.taldarel.roomSql.PTDDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One messenger channel. Name, group and enabled come from the server's channel list; the last
 * message time and the unseen message keys are kept in the ImChannelsDb table.
 */
public class ImChannel {

    Context mContext;

    public String id = "";
    public String name = "";
    Boolean group = false;
    Boolean enabled = true;
    /**
     * Epoch 0 until a stored row supplies a time.
     */
    Date lastMessageTime = new Date(0);

    public ArrayList<String> unseenMessageKeys = new ArrayList<>();
    /**
     * Messages shown in the messenger, by message key.
     */
    public HashMap<String, ImMessage> messagesMap = new HashMap<>();

    public DatabaseReference channelRef;
    public DatabaseReference firebaseMessagesRef;
    public DatabaseReference firebaseUserIsTypingRef;
    public DatabaseReference firebaseAllUsersAreTypingRef;
    public ChildEventListener firebaseMessageEventListener;
    public ValueEventListener firebaseAllUsersAreTypingListener;

    /**
     * Takes name, group and enabled from the stored channel list when the id is in it.
     */
    public ImChannel(Context context, String channelId) {
        mContext = context;
        id = channelId;
        // The whole stored list is read with no break, so with a repeated id the last match wins;
        // an id not listed keeps name "", group false and enabled true.
        for (ImChannel listed : new ImHelper(context).loadImChannels()) {
            if (listed.id.equals(channelId)) {
                name = listed.name;
                group = listed.group;
                enabled = listed.enabled;
            }
        }
        // Runs after the listed values are set, so the stored time and keys are added on top of
        // them.
        loadFromDatabase();
    }

    public ImChannel(Context context, String channelId, String name, Boolean group, Boolean enabled) {
        mContext = context;
        this.id = channelId;
        this.name = name;
        this.group = group;
        this.enabled = enabled;
        loadFromDatabase();
    }

    /**
     * Client 12 with trainer 3 gives "c12t3".
     */
    public static String buildChannelId(int clientId, int trainerId) {
        return "c" + clientId + "t" + trainerId;
    }

    public Boolean isGroupChannel() {
        return group;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public Integer getUnseenMessageCount() {
        return unseenMessageKeys.size();
    }

    /**
     * Writes this channel's row, replacing any row with the same id.
     */
    public void saveToFile() {
        // Keys are joined with ",", so ["k1","k2"] is stored as "k1,k2" and no keys as "".
        ImChannelsDb row = new ImChannelsDb(id, name, lastMessageTime,
                TextUtils.join(",", unseenMessageKeys), enabled);
        // The replace-on-conflict insert lets a later save overwrite the row this id already has.
        PTDDatabase.getDatabase(mContext).ImChannelsDbModel().addImChannel(row);
    }

    private void loadFromDatabase() {
        List<ImChannelsDb> rows = PTDDatabase.getDatabase(mContext).ImChannelsDbModel().getChannel(id);
        // With no row, the epoch-0 time and the empty key list stay.
        if (rows.size() > 0) {
            ImChannelsDb row = rows.get(0);
            lastMessageTime = row.lastMessageTime;
            // The length check is needed because "".split(",") returns one empty string, which
            // would count as one unseen message.
            if (row.unseenMessageKeysImploded.length() > 0) {
                // Appends to the current list, which is still empty when a constructor calls this.
                unseenMessageKeys.addAll(Arrays.asList(row.unseenMessageKeysImploded.split(",")));
            }
        }
    }
}
