package com.fenmeren.shared.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenmeren.shared.main.ProfileListActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of the Favorite table, owned by a profile through id_profile. Each instance takes the
 * shared handler from ProfileListActivity when it is created, so that handler must exist first, or
 * setDb_handler must be called.
 */
public final class DBFavorite {

    //Database handler
    DatabaseHandler db_handler = ProfileListActivity.DATABASE_HANDLER;
    //fields for Favorite object
    private int id;
    private String name;
    private String image_name;
    private String command_string;
    private int position;
    private Date timestamp;
    private int id_profile;
    private boolean custom;
    //old images when this feature was not present
    public static final String USER_COMMAND_IMAGE = "user_command";

    //  alias for images for backward compatibility
    private static final HashMap<String, String> IMAGE_NEW2OLD_MAP = new HashMap<>();
    /**
     * Inverse of IMAGE_NEW2OLD_MAP, built from it in the static block so the two stay in step.
     * Values of the forward map must be unique, or a later entry overwrites an earlier one here.
     */
    private static final HashMap<String, String> IMAGE_OLD2NEW_MAP;
    static {
        IMAGE_NEW2OLD_MAP.put("speaker", "sound_off");
        IMAGE_NEW2OLD_MAP.put("forbidden", "no");
        IMAGE_OLD2NEW_MAP = new HashMap<>();
        for (Map.Entry<String, String> entry : IMAGE_NEW2OLD_MAP.entrySet()) {
            IMAGE_OLD2NEW_MAP.put(entry.getValue(), entry.getKey());
        }
    }

    //CONSTRUCTORS
    public DBFavorite() {

    } // DON'T REMOVE!!

    /**
     * id is not set here and stays 0 until setId. An object built this way is for SaveFavorite,
     * not for update or delete.
     */
    public DBFavorite( String name, String image_name, String command_string, int position,
                       Date timestamp, boolean isCustom, int id_profile ) {
        this.name = name;
        this.image_name = image_name;
        this.command_string = command_string;
        this.position = position;
        this.timestamp = timestamp;
        this.custom = isCustom;
        this.id_profile = id_profile;
    }

    //SAVING A NEW Favorite OBJECT TO DATABASE
    public void SaveFavorite ( ) {
        //Create database writeable object
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        //Adding the fields for saving
        ContentValues values = new ContentValues();
        values.put("id_profile", this.getId_profile());
        values.put("name", this.getName());
        values.put("image_name", this.getImage_name());
        values.put("command_string", this.getCommand_string());
        values.put("position", this.getPosition());
        // The timestamp is stored as Date.toString(). DBProfile.getFavorites parses it back with
        // "EEE MMM dd HH:mm:ss z yyyy", so both sides must change together. A null timestamp
        // throws NullPointerException here.
        values.put("timestamp", this.getTimestamp().toString());
        values.put("isCustom", this.getIsCustom());
        //Inserting a new row
        db.insert(this.getDb_handler().getTABLE_FAVORITE(), null, values);
        //Closing the database
        db.close();
    }

    //DELETING A Favorite' OBJECT FROM DATABASE
    public void deleteFavorite() {
        //Use Database writeable object to delete the row
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        String where_clause_favorite = local_db_handler.getFAVORITE_ID() + "=?";
        String[] whereArgs_favorite = new String[] { Integer.toString( this.getId() ) };
        // The row is matched by id only, so getId must hold the stored row id.
        db.delete("Favorite", where_clause_favorite, whereArgs_favorite);
        //Close the database
        db.close();
    }

    //UPDATING A Favorite OBJECT ON DATABASE
    public void updateFavorite() {
        //Create database writeable object
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        //Adding the fields to update
        ContentValues values = new ContentValues();
        values.put("id_profile", this.getId_profile());
        values.put("name", this.getName());
        values.put("image_name", this.getImage_name());
        values.put("command_string", this.getCommand_string());
        values.put("position", this.getPosition());
        values.put("timestamp", this.getTimestamp().toString());
        values.put("isCustom", this.getIsCustom());
        String where_clause_favorite = local_db_handler.getFAVORITE_ID() + "=?";
        String[] whereArgs_favorite = new String[] { Integer.toString( this.getId() ) };
        // Every column is rewritten, so all fields must be filled, not only the changed ones. A
        // null timestamp throws, as in SaveFavorite.
        db.update(this.getDb_handler().getTABLE_FAVORITE(), values, where_clause_favorite, whereArgs_favorite);
        //Closing the database
        db.close();
    }

    //DATABASE HANDLER GETTER
    public DatabaseHandler getDb_handler() {
        return db_handler;
    }
    //DATABASE HANDLER SETTER
    public void setDb_handler(DatabaseHandler db_handler) {
        this.db_handler = db_handler;
    }

    //ID GETTER
    public int getId() {
        return id;
    }
    //ID SETTER
    public void setId(int id) {
        this.id = id;
    } 

    //NAME GETTER
    public String getName() {
        return name;
    }
    //NAME SETTER
    public void setName(String name) {
        this.name = name;
    }

    //IMAGE NAME GETTER
    public String getImage_name() {
        return image_name;
    }
    //IMAGE NAME SETTER
    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    /**
     * Gives the older alias of the current image name, for example "speaker" becomes "sound_off".
     * Names with no alias, null included, pass through unchanged.
     */
    public String getCompatibleImage_name() {
        String ret = IMAGE_NEW2OLD_MAP.get( image_name );
        return ret != null ? ret : image_name;
    }

    /**
     * Inverse of getCompatibleImage_name: "sound_off" is stored as "speaker". Unknown names are
     * stored as given.
     */
    public void setCompatibleImage_name(String image_name) {
        String ret = IMAGE_OLD2NEW_MAP.get( image_name );
        this.image_name = ret != null ? ret : image_name;
    }

    //COMMAND STRING GETTER
    public String getCommand_string() {
        return command_string;
    }
    //COMMAND STRING SETTER
    public void setCommand_string(String command_string) {
        this.command_string = command_string;
    }

    //POSITION GETTER
    public int getPosition() {
        return position;
    }
    //POSTION SETTER
    public void setPosition(int position) {
        this.position = position;
    }

    //TIMESTAMP GETTER
    public Date getTimestamp() {
        return timestamp;
    }
    //TIMESTAMP SETTER
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    //ID_PROFILE GETTER
    public int getId_profile() {
        return id_profile;
    }
    //ID_PROFILE SETTER
    public void setId_profile(int id_profile) {
        this.id_profile = id_profile;
    }

    //IS_CUSTOM GETTER
    public boolean getIsCustom() { return custom; }
    //IS_CUSTOM SETTER
    public void setIsCustom(boolean custom) { this.custom = custom; }

    /**
     * Tells custom commands apart by image name alone, for rows where that must be inferred. A
     * null name gives false.
     */
    public static boolean oldIsCustom( String imageName ) {
        return USER_COMMAND_IMAGE.equals( imageName ) ||
                "28_star".equals( imageName ) || "28-star.png".equals( imageName ) ;
    }
}
