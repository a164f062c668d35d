package com.fenmeren.shared.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.fenmeren.shared.main.ProfileListActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the Profile table. Its tags and favorites refer to it by id_profile and are deleted
 * with it.
 */
public final class DBProfile {

    //Database handler
    DatabaseHandler db_handler = ProfileListActivity.DATABASE_HANDLER;
    //fields for Profile object
    private int id;
    private String name;
    private String sim_number;
    private String access_code;
    private String device;
    private int position;
    private Date timestamp;
    private String prefix;

    //CONSTRUCTORS
    public DBProfile() {
    } //DON'T REMOVE!!

    /**
     * id stays 0 here. SaveProfile returns the new row id, and that must be passed to setId before
     * update, delete, getFavorites or getTags.
     */
    public DBProfile(String name, String sim_number, String access_code, String device,
                     int position, Date timestamp, String prefix ) {
        this.name = name;
        this.sim_number = sim_number;
        this.access_code = access_code;
        this.device = device;
        this.position = position;
        this.timestamp = timestamp;
        this.prefix = prefix;
    }

    //SAVING A NEW Profile OBJECT TO DATABASE
    public long SaveProfile ( ) {
        //Create database writeable object
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        //Adding the fields for saving
        ContentValues values = new ContentValues();
        values.put("name", this.getName());
        values.put("sim", this.getSim_number());
        values.put("accessCode", this.getAccess_code());
        values.put("device", this.getDevice());
        values.put("position", this.getPosition());
        // Same Date.toString() format that getFavorites parses. A null timestamp throws
        // NullPointerException.
        values.put("timestamp", this.getTimestamp().toString());
        values.put("prefix", this.getPrefix());
        //Inserting a new row
        long index_id = db.insert(this.getDb_handler().getTABLE_PROFILE(), null, values);
        //Closing the database
        db.close();
        // SQLiteDatabase.insert returns -1 when the row could not be inserted.
        return index_id;
    }

    //DELETING A Profile' OBJECT FROM DATABASE
    public void deleteProfile( ){
        //Use Database writeable object to delete the row
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        String where_clause_tag = local_db_handler.getTAG_ID_PROFILE() + "=?";
        String where_clause_favorite = local_db_handler.getFAVORITE_ID_PROFILE() + "=?";
        String where_clause_profile = local_db_handler.getPROFILE_ID() + "=?";
        String[] whereArgs_tag = new String[] { Integer.toString( this.getId() ) };
        String[] whereArgs_favorite = new String[] { Integer.toString( this.getId() ) };
        String[] whereArgs_profile = new String[] { Integer.toString( this.getId() ) };
        // Child rows go first so no Tag or Favorite row is left pointing at a removed profile. The
        // three deletes are not in one transaction, so a failure partway leaves a partial delete.
        db.delete("Tag", where_clause_tag, whereArgs_tag);
        db.delete("Favorite", where_clause_favorite, whereArgs_favorite);
        db.delete("Profile", where_clause_profile, whereArgs_profile);
        //Close the database
        db.close();
    }

    //UPDATING A Profile OBJECT ON DATABASE
    public void updateProfile() {
        //Create database writeable object
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        //Adding the fields to update
        ContentValues values = new ContentValues();
        values.put("name", this.getName());
        values.put("sim", this.getSim_number());
        values.put("accessCode", this.getAccess_code());
        values.put("device", this.getDevice());
        values.put("position", this.getPosition());
        values.put("timestamp", this.getTimestamp().toString());
        values.put("prefix", this.getPrefix());
        String where_clause_profile = local_db_handler.getPROFILE_ID() + "=?";
        String[] whereArgs_profile = new String[] { Integer.toString( this.getId() ) };
        db.update(this.getDb_handler().getTABLE_PROFILE(), values, where_clause_profile, whereArgs_profile);
        //Closing the database
        db.close();
    }

    //GETTING A LIST OF DBFavorite' OBJECTS FROM DATABASE ASSOCIATED TO A DBProfile' ID
    public ArrayList<DBFavorite> getFavorites() {

        ArrayList<DBFavorite> favoriteList = new ArrayList<>();
        DatabaseHandler local_db_handler = this.getDb_handler();
        //Opening database
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        //Building the query
        String selectQuery = "SELECT * FROM Favorite WHERE id_profile = " + this.getId() + " ORDER BY position, timestamp";
        //Loading the query' results to a cursor object
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Columns are read by index, so this relies on the table order: id, id_profile, name,
        // image_name, command_string, position, timestamp, isCustom.
        if (cursor.moveToFirst()) {
            do {
                //Create an empty Favorite object to current profile
                DBFavorite favorite = new DBFavorite();
                //Getting current favorite ID from first database column
                favorite.setId(cursor.getInt(0));
                //Getting current favorite ID_Profile from 1' column
                favorite.setId_profile(cursor.getInt(1));
                //Getting current favorite Name from 2' column
                favorite.setName(cursor.getString(2));
                //Getting current favorite Image Name from 3' column
                favorite.setImage_name(cursor.getString(3));
                //Getting current favorite Command String from 4' column
                favorite.setCommand_string(cursor.getString(4));
                //Getting current favorite Position from 5' column
                favorite.setPosition(cursor.getInt(5));
                //Getting is_custom from 7' column
                favorite.setIsCustom( cursor.getInt(7) > 0 );
                //Getting current favorite Timestamp from 6' column
                String date_from_db = cursor.getString(6);
                // Matches Date.toString() output. Locale.ENGLISH makes day and month names parse
                // whatever the device language is.
                String date_format = "EEE MMM dd HH:mm:ss z yyyy"; //same format I used for saving
                SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.ENGLISH);
                // If parsing fails, the current time is kept instead of aborting the whole load.
                Date converted_date = new Date();
                try {
                    converted_date = sdf.parse(date_from_db);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                favorite.setTimestamp(converted_date);
                //Adding Favorite object to the list
                favoriteList.add(favorite);
            } while (cursor.moveToNext());
        }
        //Closing the cursor and the database
        cursor.close();
        db.close();
        return favoriteList;
    }

    //GETTING A LIST OF DBTag' OBJECTS FROM DATABASE ASSOCIATED TO A DBProfile' ID
    //STRING PARAMETER USED TO SELECT THE TAG CATEGORY
    public ArrayList<DBTag> getTags(String tagCategory) {
        ArrayList<DBTag> tagList = new ArrayList<>();
        DatabaseHandler local_db_handler = this.getDb_handler();
        //Opening database
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        //Building the query
        String selectQuery = "SELECT * FROM Tag WHERE id_profile = " + this.id + " AND category = ?";
        //Loading the query' results to a cursor object
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf( tagCategory ) });

        if (cursor.moveToFirst()) {
            do {
                //Create an empty tag
                DBTag tag = new DBTag();
                //Getting current tag ID from first database column
                tag.setId(cursor.getInt(0));
                //Getting current tag ID_Profile from 1' column
                tag.setId_profile(cursor.getInt(1));
                //Getting current tag Name from 2' column
                tag.setName(cursor.getString(2));
                //Getting current tag Category from 3' column
                tag.setCategory(cursor.getString(3));
                //Getting current tag Value from 4' column
                tag.setValue(cursor.getString(4));
                //Adding tag to the list
                tagList.add(tag);
            } while (cursor.moveToNext());
        }
        //Closing the cursor and the database
        cursor.close();
        db.close();
        // An empty result is returned as null, so callers must check for null, not for an empty
        // list.
        if ( tagList.size() <= 0 ) tagList = null;
        return tagList;  //can return null
    }

    //DELETING ALL DBFavorite' OBJECTS FROM DATABASE ASSOCIATED TO A DBProfile' ID
    public void deleteFavourites() {
        //Use Database writeable object to delete the row
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        String where_clause_favorite = local_db_handler.getFAVORITE_ID_PROFILE() + "=?";
        String[] whereArgs_favorite = new String[] { Integer.toString( this.getId() ) };
        db.delete("Favorite", where_clause_favorite, whereArgs_favorite);
        //Close the database
        db.close();
    }

    //DELETING ALL DBTag' OBJECTS FROM DATABASE ASSOCIATED TO A DBProfile' ID
    public void deleteTags() {
        //Use Database writeable object to delete the row
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        String where_clause_tag = local_db_handler.getTAG_ID_PROFILE() + "=?";
        String[] whereArgs_tag = new String[] { Integer.toString( this.getId() ) };
        db.delete("Tag", where_clause_tag, whereArgs_tag);
        //Close the database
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

    //SIM NUMBER GETTER
    public String getSim_number() {
        return sim_number;
    }
    //SIM NUMBER SETTER
    public void setSim_number(String sim_number) {
        this.sim_number = sim_number;
    }

    //ACCESS CODE GETTER
    public String getAccess_code() {
        return access_code;
    }
    //ACCESS CODE SETTER
    public void setAccess_code(String access_code) {
        this.access_code = access_code;
    }

    //DEVICE GETTER
    public String getDevice() {
        return device;
    }
    //DEVICE SETTER
    public void setDevice(String device) {
        this.device = device;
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

    //PREFIX GETTER
    public String getPrefix() {
        return prefix;
    }
    //PREFIX SETTER
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    //PREFIX GETTER (it has a default)
    public String getPrefixOrDefault(Context context) {
        // A null or empty stored prefix falls back to the SIM- or locale-based default.
        return prefix != null && !prefix.isEmpty() ? prefix : getDefaultPrefix(context);
    }

    //return a two letter country code based on the sim
    //and defaulting on the user Locale.
    public static String getDefaultCountry(Context context) {
        String code = null;
        try {
            // The SIM country comes first. Any failure, such as no telephony service or a null
            // ISO, is swallowed and falls through to the next source.
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            code = tm.getSimCountryIso().trim().toUpperCase();
        } catch (Throwable t) {}
        if (!valid(code)) {
            try {
                // The locale country is used next. Results are kept only if they are exactly two
                // characters long.
                code = Locale.getDefault().getCountry();
            } catch (Throwable t) {}
        }
        if (!valid(code)) {
            // Last fallback when neither the SIM nor the locale gives a usable code.
            code = "IT";
        }
        return code;
    }

    //return a prefix based on the sim and defaulting on the user Locale.
    public static String getDefaultPrefix(Context context) {
        String result = "+39";
        try {
            String region = getDefaultCountry(context);
            // For example "IT" gives 39, which becomes "+39". If anything throws, "+39" is kept.
            int prefix_code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
            result = code2str(prefix_code);
        } catch (Throwable t) {
        }
        return result;
    }

    // given a number returns false when it does not included the prefix
    public static boolean isValidNumber(String number) {
        boolean has_country_code = false;
        try {
            // With a null region, parsing succeeds only for numbers written in international form
            // with a leading "+". Otherwise it throws and the result is false.
            Phonenumber.PhoneNumber numberProto = PhoneNumberUtil.getInstance().parse(number, null);
            has_country_code = numberProto.hasCountryCode();
        } catch (Throwable t) {
        }
        return has_country_code;
    }

    // valid if operational country prefix
    public static boolean isValidPrefix(String prefix) {
        boolean result = false;
        try {
            // For example "+39" gives 39 and maps to a real region, so the result is true. A code
            // with no region maps to "ZZ" and gives false. A null, empty or non-numeric prefix
            // throws and gives false.
            if (prefix.charAt(0) == '+') {
                int prefix_code = Integer.parseInt(prefix.substring(1));
                String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(prefix_code);
                result = !(region == null || region.isEmpty() || "ZZ".equalsIgnoreCase(region));
            }
        } catch (Throwable t) {
        }
        return result;
    }

    private static String code2str(int prefix_code) {
        return "+" + Integer.toString(prefix_code);
    }

    private static boolean valid(String code) {
        // Only the length is checked, not whether the code is a known country.
        return code != null && code.length() == 2;
    }

}
