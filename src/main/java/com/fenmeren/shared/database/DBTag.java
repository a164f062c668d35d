package com.fenmeren.shared.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fenmeren.shared.main.ProfileListActivity;

/**
 * One row of the Tag table, owned by a profile through id_profile. category is expected to be one
 * of the C_ constants, the values DBProfile.getTags filters on.
 */
public final class DBTag {

    // tag categories

    public static final String C_LOADS = "C_LOADS";
    public static final String C_RADIO = "C_RADIO";
    public static final String C_WIRE = "C_WIRE";
    public static final String C_ACTIVATIONS = "C_ACTIVATIONS";

    //Database handler
    DatabaseHandler db_handler = ProfileListActivity.DATABASE_HANDLER;
    //fields for Tag object
    private int id;
    private String name;
    private String category;
    private String value;
    private int id_profile;

    //CONSTRUCTORS
    public DBTag() {
    } //DON'T REMOVE!!
    /**
     * id is not set here and stays 0 until setId. An object built this way is for SaveTag, not for
     * updateTag.
     */
    public DBTag(String name, String category, String value, int id_Profile) {
        this.name = name;
        this.category = category;
        this.value = value;
        this.id_profile = id_Profile;
    }

    //SAVING A NEW Tag OBJECT TO DATABASE
    public void SaveTag ( ) {
        //Create database writeable object
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        //Adding the fields for saving
        ContentValues values = new ContentValues();
        // Rows inserted here are read back by DBProfile.getTags by column index, so the Tag column
        // order must stay id, id_profile, name, category, value.
        values.put("id_profile", this.getId_profile());
        values.put("name", this.getName());
        values.put("category", this.getCategory());
        values.put("value", this.getValue());
        //Inserting a new row
        db.insert(this.getDb_handler().getTABLE_TAG(), null, values);
        //Closing the database
        db.close();
    }

    //UPDATING A Tag OBJECT ON DATABASE
    public void updateTag() {
        //Create database writeable object
        DatabaseHandler local_db_handler = this.getDb_handler();
        SQLiteDatabase db = local_db_handler.getWritableDatabase();
        //Adding the fields to update
        ContentValues values = new ContentValues();
        values.put("id_profile", this.getId_profile());
        values.put("name", this.getName());
        values.put("category", this.getCategory());
        values.put("value", this.getValue());
        // The row is matched by tag id and every column is rewritten, so all fields must be filled
        // before calling.
        String where_clause_tag = local_db_handler.getTAG_ID() + "=?";
        String[] whereArgs_tag = new String[] { Integer.toString( this.getId() ) };
        db.update(this.getDb_handler().getTABLE_TAG(), values, where_clause_tag, whereArgs_tag);
        //Closing the database
        db.close();
    }


    //DATABASE HANDLER GETTER
    public DatabaseHandler getDb_handler() { return db_handler; }
    //DATABASE HANDLER SETTER
    public void setDb_handler(DatabaseHandler db_handler) { this.db_handler = db_handler; }

    //ID GETTER
    public int getId() { return id; }
    //ID SETTER
    public void setId(int id) { this.id = id; }

    //NAME GETTER
    public String getName() { return name; }
    //NAME SETTER
    public void setName(String name) { this.name = name; }

    //CATEGORY GETTER
    public String getCategory() { return category; }
    //CATEGORY SETTER
    public void setCategory(String category) { this.category = category; }

    //VALUE GETTER
    public String getValue() { return value; }
    //VALUE SETTER
    public void setValue(String value) { this.value = value; }

    //ID_PROFILE_ID GETTER
    public int getId_profile() { return id_profile; }
    //ID_PROFILE_ID SETTER
    public void setId_profile(int id_profile) { this.id_profile = id_profile; }
}
