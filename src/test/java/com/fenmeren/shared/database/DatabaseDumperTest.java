/*
 * Tests DatabaseDumper's XML export and import against a real DatabaseHandler: profiles, tags and
 * favourites are saved through the model classes, exported with the app's definitions and read
 * back. The helpers build saved rows whose ids link tags and favourites to their profile, and
 * describe flattens a favourite for one-line comparison. The cases cover a version 3 round trip, a
 * file that fails to parse, and the conversion of older version 1 and 2 files.
 */
package com.fenmeren.shared.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenmeren.shared.R;
import com.fenmeren.shared.definitions.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseDumperTest {
    /**
     * A fixed instant, so timestamps read back after import can be compared with equals.
     */
    private static final Date WHEN = new Date(1700000000000L);
    private final DatabaseHandler handler = new DatabaseHandler(RuntimeEnvironment.getApplication());

    /**
     * The SIM is "+39333" plus the position, so position 0 gives "+393330". The id that
     * SaveProfile returns is set back on the profile because tags and favourites refer to it.
     */
    private DBProfile profile(String name, int position, String code, String prefix) {
        DBProfile p = new DBProfile(name, "+39333" + position, code, "gsm_remote", position, WHEN, prefix);
        p.setDb_handler(handler);
        p.setId((int) p.SaveProfile());
        return p;
    }

    private void favorite(DBProfile p, String name, String image, String command, int position, boolean custom) {
        DBFavorite f = new DBFavorite(name, image, command, position, WHEN, custom, p.getId());
        f.setDb_handler(handler);
        f.SaveFavorite();
    }

    /**
     * A null ids array exports every profile and an empty one exports none, as the first test
     * checks; the definitions are loaded again on each call.
     */
    private String export(int[] ids) throws Exception {
        Global global = Global.loadXML(RuntimeEnvironment.getApplication(), R.xml.definitions);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DatabaseDumper.exportToXML(handler, global, ids, out);
        return out.toString("UTF-8");
    }

    private void load(String xml) throws Exception {
        DatabaseDumper.importFromXML(handler, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Name, image, command, position and custom flag joined with |, e.g.
     * "Mine|user_command|{code}REL1=ON|0|true".
     */
    private static String describe(DBFavorite f) {
        return f.getName() + "|" + f.getImage_name() + "|" + f.getCommand_string() + "|" + f.getPosition() + "|" + f.getIsCustom();
    }

    @Test
    public void exportThenImportGivesBackProfilesTagsAndFavorites() throws Exception {
        DBProfile a = profile("Home", 0, "1234", "+41");
        DBProfile b = profile("Barn", 1, "9999", null);
        DBTag tag = new DBTag("Mum", "C_NUMBERS", "B", a.getId());
        tag.setDb_handler(handler);
        tag.SaveTag();
        // Saved with positions 1 then 0, so reading them back in position order puts Mine first.
        favorite(a, "Status", "speaker", "{code}STATUS", 1, false);
        favorite(a, "Mine", "user_command", "{code}REL1=ON", 0, true);

        String xml = export(null);
        assertTrue(xml.contains("version=\"3\""));
        // The Status favourite stored with image speaker is written as sound_off, and import turns
        // it back into speaker.
        assertTrue(xml.contains("<image>sound_off</image>"));
        assertTrue(xml.contains("<tag order=\"2\">"));
        String onlyBarn = export(new int[] { b.getId() });
        assertTrue(onlyBarn.contains("Barn") && !onlyBarn.contains("Home"));
        assertFalse(export(new int[] {}).contains("<profile"));

        // Saved after the export and absent after the load, so import replaces the saved profiles
        // instead of adding to them.
        profile("Extra", 2, "0000", "+1");
        load(xml);
        List<DBProfile> profiles = handler.getAllProfiles();
        assertEquals(2, profiles.size());
        DBProfile home = profiles.get(0);
        assertEquals(List.of("Home", "+393330", "1234", "gsm_remote", "+41", WHEN),
                List.of(home.getName(), home.getSim_number(), home.getAccess_code(), home.getDevice(), home.getPrefix(), home.getTimestamp()));
        assertEquals("Barn", profiles.get(1).getName());
        assertEquals(1, profiles.get(1).getPosition());
        // Barn was saved with a null prefix and comes back as an empty string.
        assertEquals("", profiles.get(1).getPrefix());

        List<DBTag> tags = handler.getAllTags(home.getId());
        assertEquals(1, tags.size());
        assertEquals("Mum|C_NUMBERS|B", tags.get(0).getName() + "|" + tags.get(0).getCategory() + "|" + tags.get(0).getValue());
        List<DBFavorite> favs = handler.getAllFavorites(home.getId());
        assertEquals("Mine|user_command|{code}REL1=ON|0|true", describe(favs.get(0)));
        assertEquals("Status|speaker|{code}STATUS|1|false", describe(favs.get(1)));
        // The favourite keeps its original created time, not the time of import.
        assertEquals(WHEN, favs.get(1).getTimestamp());
        assertTrue(handler.getAllFavorites(profiles.get(1).getId()).isEmpty());
    }

    @Test
    public void aFileThatFailsToParseLeavesTheSavedProfiles() throws Exception {
        profile("Kept", 0, "1234", "+39");
        String profile = "<profile order=\"0\" created=\"1700000000000\"><name>New</name><sim>333</sim></profile>";
        // One file is cut off inside a profile and the other has the wrong root element; each must
        // throw.
        String[] broken = {
            "<?xml version=\"1.0\"?><configuration version=\"3\">" + profile + "<profile><name>Cut",
            "<?xml version=\"1.0\"?><settings version=\"3\">" + profile + "</settings>",
        };
        for (String xml : broken) {
            // Any exception from load counts as the expected failure; fail runs only if load
            // returns.
            try {
                load(xml);
                fail(xml);
            } catch (Exception expected) {
            }
            List<DBProfile> kept = handler.getAllProfiles();
            // Count and name are joined in one string, so a failure shows both.
            assertEquals("1 Kept", kept.size() + " " + kept.get(0).getName());
        }
    }

    @Test
    public void importOfVersion1FileAddsTheCodeAndDerivesCustom() throws Exception {
        // Replaced by the import, which leaves only Old.
        profile("Gone", 0, "1", "+39");
        // A version 1 file has no code or prefix, so both stay null. A command without {code} gets
        // it prepended, the user_command image marks a favourite as custom, and sound_off becomes
        // speaker.
        load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration version=\"1\">"
                + "<profile order=\"3\" created=\"1700000000000\"><name>Old</name><sim>333</sim><device>gsm_remote</device>"
                + "<tags><tag><name>Mum</name><image>x</image><category>C_NUMBERS</category><value>A</value></tag></tags>"
                + "<favorites><favorite order=\"0\" created=\"1700000000000\"><name>Mine</name><image>user_command</image>"
                + "<command>REL1=ON</command></favorite>"
                + "<favorite order=\"1\" created=\"1700000000000\"><name>Sound</name><image>sound_off</image>"
                + "<command>{code}STATUS</command></favorite></favorites></profile></configuration>");
        List<DBProfile> profiles = handler.getAllProfiles();
        assertEquals(1, profiles.size());
        DBProfile old = profiles.get(0);
        assertEquals("Old", old.getName());
        assertEquals(3, old.getPosition());
        assertNull(old.getAccess_code());
        assertNull(old.getPrefix());
        assertEquals("Mum", handler.getAllTags(old.getId()).get(0).getName());
        List<DBFavorite> favs = handler.getAllFavorites(old.getId());
        assertEquals("Mine|user_command|{code}REL1=ON|0|true", describe(favs.get(0)));
        assertEquals("Sound|speaker|{code}STATUS|1|false", describe(favs.get(1)));
    }

    @Test
    public void importOfVersion2FileKeepsCommandsAndDerivesCustomOnlyWhenAbsent() throws Exception {
        // In version 2 commands are kept as written, so RESET and CLOCK gain no {code}. Flag's
        // explicit isCustom="false" wins over its user_command image, while Star and Plain,
        // without the attribute, get the derived values true and false.
        load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration version=\"2\">"
                + "<profile order=\"0\" created=\"1700000000000\"><name>Two</name><sim>333</sim><code>4321</code>"
                + "<device>gsm_remote</device><prefix>+44</prefix><tags/><favorites>"
                + "<favorite order=\"0\" created=\"1700000000000\"><name>Star</name><image>28_star</image>"
                + "<command>{code}STATUS</command></favorite>"
                + "<favorite order=\"1\" created=\"1700000000000\" isCustom=\"false\"><name>Flag</name>"
                + "<image>user_command</image><command>RESET</command></favorite>"
                + "<favorite order=\"2\" created=\"1700000000000\"><name>Plain</name><image>cmd_status</image>"
                + "<command>CLOCK</command></favorite></favorites></profile></configuration>");
        DBProfile two = handler.getAllProfiles().get(0);
        assertEquals("4321", two.getAccess_code());
        assertEquals("+44", two.getPrefix());
        List<DBFavorite> favs = handler.getAllFavorites(two.getId());
        assertEquals("Star|28_star|{code}STATUS|0|true", describe(favs.get(0)));
        assertEquals("Flag|user_command|RESET|1|false", describe(favs.get(1)));
        assertEquals("Plain|cmd_status|CLOCK|2|false", describe(favs.get(2)));
    }
}
