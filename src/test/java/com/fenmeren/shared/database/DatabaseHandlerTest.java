/*
 * Tests for DatabaseHandler, run on the Robolectric application context. upgradeFrom writes the
 * database file directly in the schema of an older version, from 1 to 3, with one profile and its
 * favorites and tags, and stamps that version. The handler then upgrades the file, and the tests
 * read the results back through its queries. The tags and favorites helpers flatten rows into
 * colon-joined strings so a whole table can be checked with one list comparison. The other tests
 * build on a fresh database and check saving, ordering, updating and cascading deletes. Every
 * entity gets setDb_handler before its save, update or delete call.
 */
package com.fenmeren.shared.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    /**
     * The handler and upgradeFrom both resolve the database path through this context, so they
     * work on the same file.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Timestamps are stored as WHEN.toString(), which has only second precision, and later
     * compared with equals. 1700000000000 ms ends in 000, so no milliseconds are lost and the
     * parsed Date can equal WHEN.
     */
    private static final Date WHEN = new Date(1700000000000L);

    /** Builds the database file as the given old version left it, then opens it with the handler. */
    private DatabaseHandler upgradeFrom(int version) {
        // The handler's own name lookup is used so the upgrade runs on the file written here.
        // mkdirs creates the databases directory, which a fresh application may not have yet.
        File file = context.getDatabasePath(DatabaseHandler.getDATABASE_NAME(context));
        file.getParentFile().mkdirs();
        // The file is opened as a plain SQLiteDatabase rather than through the handler, so none of
        // the handler's create logic runs on it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The prefix column exists only from version 2. That is why a profile upgraded from
        // version 1 reads back with a null prefix.
        db.execSQL("CREATE TABLE Profile(id INTEGER, name VARCHAR(255), sim VARCHAR(255), accessCode VARCHAR(255),"
                + " device VARCHAR(255), position INTEGER(16), timestamp DATETIME,"
                + (version >= 2 ? " prefix VARCHAR(10)," : "") + " PRIMARY KEY (id))");
        // The Favorite layout is the same for all three versions and has no custom-flag column.
        // The flag the tests read comes only from the upgrade.
        db.execSQL("CREATE TABLE Favorite(id INTEGER, id_profile INTEGER, name VARCHAR(255), image_name VARCHAR(255),"
                + " command_string VARCHAR(255), position INTEGER, timestamp DATETIME, PRIMARY KEY (id),"
                + " FOREIGN KEY (id_profile) REFERENCES Profile (id))");
        // Only version 3 declares Tag's foreign key to Profile. The version 2 test checks that the
        // upgrade adds it.
        db.execSQL("CREATE TABLE Tag(id INTEGER, id_profile INTEGER, name VARCHAR(255), category VARCHAR(255),"
                + " value VARCHAR(255), PRIMARY KEY (id)"
                + (version >= 3 ? ", FOREIGN KEY (id_profile) REFERENCES Profile (id))" : ")"));
        // The Command and Parameter tables exist only before version 3. The tests expect the
        // upgrade to remove them.
        if (version < 3) {
            db.execSQL("CREATE TABLE Command(id INTEGER)");
            db.execSQL("CREATE TABLE Parameter(id INTEGER)");
        }
        // Profile id 7 is fixed so favorites(), which queries profile 7, and the tag rows can
        // refer to it. The '+41' prefix is written only when its column exists.
        db.execSQL("INSERT INTO Profile(id, name, sim, accessCode, device, position, timestamp"
                + (version >= 2 ? ", prefix" : "") + ") VALUES (7, 'Home', '333123', '1234', 'gsm_remote', 0, ?"
                + (version >= 2 ? ", '+41'" : "") + ")", new Object[] { WHEN.toString() });
        // id is left out so SQLite assigns it. Upgrades from 1 and 2 turn "STATUS" into
        // "{code}STATUS", while an upgrade from 3 leaves it as it is. In every case Mine and Star
        // come back custom and Preset, with a null command, does not.
        String fav = "INSERT INTO Favorite(id_profile, name, image_name, command_string, position, timestamp) VALUES (7, ?, ?, ?, ?, ?)";
        db.execSQL(fav, new Object[] { "Mine", "user_command", "STATUS", 0, WHEN.toString() });
        db.execSQL(fav, new Object[] { "Star", "28-STAR.png", "REL1=ON", 1, WHEN.toString() });
        db.execSQL(fav, new Object[] { "Preset", "speaker", null, 2, WHEN.toString() });
        // Upgrading from 1 maps these category names to constants: "Wire inputs" becomes C_WIRE,
        // "Ingressi radio" C_RADIO, "Attivazioni" C_ACTIVATIONS and "Loads" C_LOADS.
        String tag = "INSERT INTO Tag(id_profile, name, category, value) VALUES (7, ?, ?, ?)";
        db.execSQL(tag, new Object[] { "Gate", "Wire inputs", "1" });
        db.execSQL(tag, new Object[] { "Door", "Ingressi radio", "2" });
        db.execSQL(tag, new Object[] { "Pump", "Attivazioni", "3" });
        db.execSQL(tag, new Object[] { "Lamp", "Loads", "4" });
        // The blank-named tag is dropped by upgrades from 1 and 2, leaving four tags. An upgrade
        // from 3 keeps it, for five.
        db.execSQL(tag, new Object[] { "  ", "Carichi", "5" });
        // user_version carries the old version number to the handler. The file is closed first so
        // it is not held open while the handler works on it.
        db.setVersion(version);
        db.close();
        return new DatabaseHandler(context);
    }

    private static List<String> tags(DatabaseHandler handler) {
        List<String> out = new ArrayList<>();
        // Each tag becomes "name:category:value", kept in the order getAllTags returns them.
        for (DBTag t : handler.getAllTags()) out.add(t.getName() + ":" + t.getCategory() + ":" + t.getValue());
        return out;
    }

    private static List<String> favorites(DatabaseHandler handler) {
        List<String> out = new ArrayList<>();
        // Each favorite becomes "name:command:custom:timestampMatches". A null command string
        // prints as "null", as in "Preset:null:false:true".
        for (DBFavorite f : handler.getAllFavorites(7))
            out.add(f.getName() + ":" + f.getCommand_string() + ":" + f.getIsCustom() + ":" + f.getTimestamp().equals(WHEN));
        return out;
    }

    private static boolean hasTable(DatabaseHandler handler, String name) {
        // sqlite_master lists every table in the file, so a matching row means the table survived
        // the upgrade.
        Cursor c = handler.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { name });
        // moveToFirst is true only when the query returned a row, and the cursor is closed before
        // returning either way.
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    @Test
    public void upgradeFromVersion1RenamesCategoriesAddsPrefixAndCodeAndDerivesCustom() {
        DatabaseHandler handler = upgradeFrom(1);
        List<DBProfile> profiles = handler.getAllProfiles();
        assertEquals(1, profiles.size());
        assertEquals("Home", profiles.get(0).getName());
        assertEquals(7, profiles.get(0).getId());
        // The version 1 file had no prefix column, so the added column is empty.
        assertNull(profiles.get(0).getPrefix());
        assertEquals(WHEN, profiles.get(0).getTimestamp());
        assertEquals(List.of("Gate:C_WIRE:1", "Door:C_RADIO:2", "Pump:C_ACTIVATIONS:3", "Lamp:C_LOADS:4"), tags(handler));
        assertEquals(List.of("Mine:{code}STATUS:true:true", "Star:{code}REL1=ON:true:true", "Preset:null:false:true"),
                favorites(handler));
        assertFalse(hasTable(handler, "Command"));
        assertFalse(hasTable(handler, "Parameter"));
        // The handler's current version is 4 whatever version the file started from.
        assertEquals(4, handler.getReadableDatabase().getVersion());
    }

    @Test
    public void upgradeFromVersion2KeepsPrefixAndCategoriesAddsCodeAndDropsBlankTags() {
        DatabaseHandler handler = upgradeFrom(2);
        assertEquals("+41", handler.getAllProfiles().get(0).getPrefix());
        // From version 2 the categories are already stored as written and stay unrenamed, but the
        // blank-named tag is still gone.
        assertEquals(List.of("Gate:Wire inputs:1", "Door:Ingressi radio:2", "Pump:Attivazioni:3", "Lamp:Loads:4"), tags(handler));
        assertEquals(List.of("Mine:{code}STATUS:true:true", "Star:{code}REL1=ON:true:true", "Preset:null:false:true"),
                favorites(handler));
        assertFalse(hasTable(handler, "Command"));
        // The rebuilt Tag table has its foreign key: a tag of a missing profile is refused.
        DBTag orphan = new DBTag("X", DBTag.C_WIRE, "9", 99);
        orphan.setDb_handler(handler);
        orphan.SaveTag();
        // Four is the count of non-blank upgraded tags. A fifth would mean the tag for missing
        // profile 99 was stored.
        assertEquals(4, handler.getAllTags().size());
    }

    @Test
    public void upgradeFromVersion3OnlyAddsCustomFlag() {
        DatabaseHandler handler = upgradeFrom(3);
        assertEquals("+41", handler.getAllProfiles().get(0).getPrefix());
        // Five includes the blank-named tag, which an upgrade from version 3 keeps.
        assertEquals(5, handler.getAllTags().size());
        assertEquals(List.of("Mine:STATUS:true:true", "Star:REL1=ON:true:true", "Preset:null:false:true"), favorites(handler));
        assertEquals(4, handler.getReadableDatabase().getVersion());
    }

    private DBProfile profile(DatabaseHandler handler, String name, int position) {
        DBProfile p = new DBProfile(name, "333" + position, "1234", "gsm_remote", position, WHEN, "+39");
        p.setDb_handler(handler);
        // SaveProfile returns the new row id as a long. It is narrowed and stored so later update
        // and delete calls find the row.
        p.setId((int) p.SaveProfile());
        return p;
    }

    private static List<String> names(List<DBProfile> profiles) {
        List<String> out = new ArrayList<>();
        for (DBProfile p : profiles) out.add(p.getName());
        return out;
    }

    @Test
    public void profilesAreSavedOrderedUpdatedAndDeletedWithTheirChildren() {
        DatabaseHandler handler = new DatabaseHandler(context);
        // Profiles are saved out of position order (2, 0, 1), so the next assertion shows
        // getAllProfiles sorting by position.
        DBProfile c = profile(handler, "C", 2);
        DBProfile a = profile(handler, "A", 0);
        DBProfile b = profile(handler, "B", 1);
        assertTrue(a.getId() > 0 && b.getId() > 0 && c.getId() > 0);
        assertEquals(List.of("A", "B", "C"), names(handler.getAllProfiles()));
        DBProfile read = handler.getAllProfiles().get(0);
        assertEquals(List.of("A", "3330", "1234", "gsm_remote", "+39", WHEN),
                List.of(read.getName(), read.getSim_number(), read.getAccess_code(), read.getDevice(), read.getPrefix(), read.getTimestamp()));

        c.setName("C2");
        // Position -1 is lower than A's 0, so the renamed profile moves to the front.
        c.setPosition(-1);
        c.updateProfile();
        assertEquals(List.of("C2", "A", "B"), names(handler.getAllProfiles()));

        // Profiles a and b each get one tag and one favorite, so deleting a can be checked against
        // b's surviving rows.
        for (DBProfile p : new DBProfile[] { a, b }) {
            DBTag t = new DBTag("Gate", DBTag.C_WIRE, "1", p.getId());
            t.setDb_handler(handler);
            t.SaveTag();
            DBFavorite f = new DBFavorite("Status", "cmd_status", "{code}STATUS", 0, WHEN, false, p.getId());
            f.setDb_handler(handler);
            f.SaveFavorite();
        }
        // Deleting a profile also removes its tags and favorites, and b's remain.
        a.deleteProfile();
        assertEquals(List.of("C2", "B"), names(handler.getAllProfiles()));
        assertEquals(2, handler.countProfiles());
        assertEquals(1, handler.getAllTags().size());
        assertEquals(b.getId(), handler.getAllTags().get(0).getId_profile());
        assertEquals(1, handler.getAllFavorites().size());
        assertEquals(b.getId(), handler.getAllFavorites().get(0).getId_profile());

        // Clearing all profiles also empties the tag and favorite tables.
        handler.deleteAllSavedProfiles();
        assertEquals(0, handler.countProfiles());
        assertTrue(handler.getAllTags().isEmpty() && handler.getAllFavorites().isEmpty());
    }

    @Test
    public void favouritesAndTagsAreSavedOrderedUpdatedAndDeleted() {
        // This clears any CloseGuard reports recorded earlier, so the check at the end sees only
        // work done in this test.
        ShadowCloseGuard.reset();
        DatabaseHandler handler = new DatabaseHandler(context);
        DBProfile p = profile(handler, "P", 0);
        DBProfile other = profile(handler, "Q", 1);
        String[][] favs = { { "Second", "1" }, { "First", "0" }, { "Third", "2" } };
        for (String[] f : favs) {
            // Positions come as strings. Only "First", at position 0, is saved as custom.
            DBFavorite fav = new DBFavorite(f[0], "user_command", "{code}" + f[0], Integer.parseInt(f[1]), WHEN, f[1].equals("0"), p.getId());
            fav.setDb_handler(handler);
            fav.SaveFavorite();
        }
        // This favorite belongs to the other profile and has the lowest position, -5. If
        // getFavorites did not filter by profile, it would sort first.
        DBFavorite elsewhere = new DBFavorite("Other", "cmd_status", "{code}X", -5, WHEN, false, other.getId());
        elsewhere.setDb_handler(handler);
        elsewhere.SaveFavorite();

        List<DBFavorite> list = p.getFavorites();
        assertEquals(List.of("First", "Second", "Third"), List.of(list.get(0).getName(), list.get(1).getName(), list.get(2).getName()));
        assertTrue(list.get(0).getIsCustom());
        assertFalse(list.get(1).getIsCustom());
        assertEquals(list.get(0).getName(), handler.getAllFavorites(p.getId()).get(0).getName());

        DBFavorite first = list.get(0);
        first.setDb_handler(handler);
        first.setName("Renamed");
        // With positions 1, 2 and 9, the renamed favorite moves from first to last (index 2).
        first.setPosition(9);
        first.setIsCustom(false);
        first.updateFavorite();
        DBFavorite read = handler.getFavoriteById(first.getId());
        assertEquals("Renamed", read.getName());
        assertFalse(read.getIsCustom());
        assertEquals("Renamed", p.getFavorites().get(2).getName());

        read.setDb_handler(handler);
        read.deleteFavorite();
        // Looking up a deleted id returns an object whose id is 0, not null.
        assertEquals(0, handler.getFavoriteById(first.getId()).getId());
        assertEquals(2, p.getFavorites().size());

        // getTags returns null, not an empty list, when a category has no tags.
        assertNull(p.getTags(DBTag.C_WIRE));
        String[][] tags = { { "Zone", DBTag.C_WIRE }, { "Lamp", DBTag.C_LOADS }, { "", DBTag.C_LOADS } };
        for (String[] t : tags) {
            DBTag tag = new DBTag(t[0], t[1], "1", p.getId());
            tag.setDb_handler(handler);
            tag.SaveTag();
        }
        // Both C_LOADS tags count, including the empty-named one.
        assertEquals(2, p.getTags(DBTag.C_LOADS).size());
        List<DBTag> named = handler.getAllTags(p.getId());
        // getAllTags for the profile lists Lamp before Zone, with the empty-named tag not ahead of
        // them.
        assertEquals(List.of("Lamp", "Zone"), List.of(named.get(0).getName(), named.get(1).getName()));
        DBTag zone = named.get(1);
        zone.setDb_handler(handler);
        zone.setValue("2");
        zone.updateTag();
        // The updated value is read back through the category query.
        assertEquals("2", p.getTags(DBTag.C_WIRE).get(0).getValue());

        p.deleteTags();
        p.deleteFavourites();
        assertNull(p.getTags(DBTag.C_LOADS));
        assertTrue(p.getFavorites().isEmpty());
        // The deletions touch only p's rows, so the other profile's favorite remains.
        assertEquals(1, other.getFavorites().size());

        // Every query closes its cursor (Android's CloseGuard reports those left open).
        handler.getAllProfiles();
        handler.getAllTags();
        handler.getAllFavorites();
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // String.valueOf turns a null message into "null" so contains never fails on it. Any
            // report naming a Cursor fails the test.
            assertFalse(open.getMessage(), String.valueOf(open.getMessage()).contains("Cursor"));
        }
    }
}
