/*
 * Checks, under Robolectric, how Path turns a slash-separated string into levels and prints it
 * with or without a leading and trailing slash. It also checks how levels are added and removed
 * down to root, and how Manager_Local keeps its current path inside its root while a path is
 * pushed, changed and popped. Each test builds its own objects.
 */
package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathTest {
    /**
     * Runs before each test, so every test sees external storage as mounted in Robolectric's
     * shadow Environment.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void setPathTrimsOuterSlashesAndPrintsEachForm() {
        Path path = new Path();
        // Repeated slashes at both ends are dropped. The printed forms then differ only by the
        // outer slashes: raw "sd/Saves", absolute "/sd/Saves", end "sd/Saves/", and toString
        // "/sd/Saves/".
        path.setPath("//sd/Saves//");
        assertEquals("sd/Saves", path.getRawString());
        assertEquals("/sd/Saves", path.getAbsString());
        assertEquals("sd/Saves/", path.getEndString());
        assertEquals("/sd/Saves/", path.toString());
        assertEquals("sd", path.getFirstLevel());
        assertEquals("Saves", path.getLastLevel());
        // equals also takes a String in absolute form, and a Path rebuilt from toString compares
        // equal.
        assertTrue(path.equals("/sd/Saves"));
        assertEquals(path, new Path(path.toString()));

        // An empty, slash-only or null string all give root, which has no levels and no last
        // level. Both slashed forms of root collapse to "/", and the bare form is "".
        for (String root : new String[] { "", "/", "///", null }) {
            path.setPath(root);
            assertTrue(path.isRoot());
            assertEquals("/", path.getAbsString());
            assertEquals("/", path.toString());
            assertEquals("/", path.getString(true, true));
            assertEquals("", path.getString(false, false));
            assertNull(path.getLastLevel());
            assertEquals(0, path.getLevels().length);
        }
    }

    @Test
    public void addLevelAndUpLevelWalkTheLevelsAndStopAtRoot() {
        Path path = new Path();
        assertTrue(path.addLevel("sd"));
        assertEquals("sd", path.getRawString());
        // The outer slashes are trimmed and the inner slash splits, so "/a/b/" adds two levels at
        // once. "/", "" and null add nothing and return false.
        assertTrue(path.addLevel("/a/b/"));
        assertFalse(path.addLevel("/"));
        assertFalse(path.addLevel(""));
        assertFalse(path.addLevel(null));
        assertEquals("/sd/a/b", path.getAbsString());
        assertEquals(3, path.deepLevel());
        assertArrayEquals(new String[] { "sd", "a", "b" }, path.getLevels());
        // fromLevels skips null and empty entries, so these five entries give the same three
        // levels.
        assertEquals(path, Path.fromLevels(new String[] { null, "sd", "", "a", "b" }));

        assertTrue(path.upLevel());
        assertEquals("/sd/a", path.getAbsString());
        // upLevel(n) returns how many levels it actually removed. From "/sd/a", asking for 5
        // removes only 2 before root.
        assertEquals(0, path.upLevel(0));
        assertEquals(2, path.upLevel(5));
        assertTrue(path.isRoot());
        assertFalse(path.upLevel());
        assertEquals("/", path.getAbsString());
    }

    @Test
    public void breadcrumbLevelsStayInsideTheManagerRoot() throws Throwable {
        Manager_Local manager = new Manager_Local();
        Path root = manager.getCurrentPath();
        assertTrue(manager.isChRoot());
        assertTrue(manager.isPathInsideChRoot(root));
        Path above = new Path(root);
        above.upLevel();
        assertFalse(manager.isPathInsideChRoot(above));
        // "/sd/Savesx" style paths share the root's text as a prefix yet must not count as inside,
        // so the check has to go by levels, not by string prefix.
        assertFalse(manager.isPathInsideChRoot(new Path(root.getAbsString() + "x")));
        assertTrue(manager.isPathInsideChRoot(new Path(root, "Saves")));

        // The pushed path comes back on pop even though manager.path was changed directly in
        // between.
        manager.pushCurrentPath();
        manager.path.addLevel("Saves");
        assertFalse(manager.isChRoot());
        assertEquals(new Path(root, "Saves"), manager.getCurrentPath());
        manager.popCurrentPath();
        assertTrue(manager.isChRoot());
    }
}
