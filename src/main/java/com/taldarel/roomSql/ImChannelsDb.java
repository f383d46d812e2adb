/*
 * Defines one row of the ImChannelsDb table, keyed and indexed on id. The DAO builds instances
 * through the five-argument constructor when reading rows, and binds each public field to one
 * column when writing.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

@Entity(indices = {@Index(value = {"id"})})
public class ImChannelsDb {

    @PrimaryKey
    public String id = "";

    public String name = "";


    public Date lastMessageTime;
    public String unseenMessageKeysImploded = "";

    // The DAO stores this as 1 or 0, and a null value stays NULL.
    public Boolean enabled = true;

    public ImChannelsDb(String id, String name, Date lastMessageTime, String unseenMessageKeysImploded, Boolean enabled){
        this.id = id;
        this.name = name;
        this.lastMessageTime = lastMessageTime;
        this.unseenMessageKeysImploded = unseenMessageKeysImploded;
        this.enabled = enabled;
    }



}
