/*
 * Uses Manager_Local directly against Robolectric's external storage root. It checks the sorted
 * listing and its cache, and creates, reads and deletes folders and files in the folder named by
 * the manager's path. The tests move the manager by calling addLevel and upLevel on its path
 * field.
 */
package com.fenmeren.shared.main.file_stuff;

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

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Manager_LocalTest {
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Tags each item as folder, file or neither, so the expected list checks kinds as well as
     * order.
     */
    private static List<String> names(Items items) {
        List<String> out = new ArrayList<>();
        for (Item it : items) out.add((it.isPath() ? "d:" : it.isFile() ? "f:" : "n:") + it.name);
        return out;
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void listingShowsFoldersThenFilesThenOthersByNameIgnoringCase() throws Throwable {
        for (String folder : new String[] { "zeta", "Beta" }) new File(root, folder).mkdir();
        for (String file : new String[] { "b.lcf", "C.txt", "a.lcf" }) new File(root, file).createNewFile();
        // A symbolic link to a missing file is neither a folder nor a file, and it lists last with
        // the prefix n:.
        Files.createSymbolicLink(new File(root, "Dangling").toPath(), new File(root, "missing").toPath());
        new File(root, "zeta/inner.lcf").createNewFile();

        Manager_Local manager = new Manager_Local();
        assertEquals(new Path(root.getAbsolutePath()), manager.getCurrentPath());
        // Folders come first, then files, then other entries, each group sorted ignoring case, so
        // the files run a.lcf, b.lcf, C.txt.
        List<String> expected = List.of("d:Beta", "d:zeta", "f:a.lcf", "f:b.lcf", "f:C.txt", "n:Dangling");
        assertEquals(expected, names(manager.getItemListing()));
        // The cached listing equals the last one fetched.
        assertEquals(expected, names(manager.getCachedListing()));

        manager.path.addLevel("zeta");
        assertEquals(List.of("f:inner.lcf"), names(manager.getItemListing()));
        manager.path.addLevel("nowhere");
        // A path to a folder that does not exist lists nothing, and the cache is emptied as well.
        assertTrue(manager.getItemListing().isEmpty());
        assertTrue(manager.getCachedListing().isEmpty());
    }

    @Test
    public void foldersAndFilesAreCreatedReadAndDeletedInTheCurrentFolder() throws Throwable {
        Manager_Local manager = new Manager_Local();
        Item folder = manager.createFolder("Saves");
        assertTrue(folder.isPath());
        assertEquals("Saves", folder.name);
        // Creating a folder whose name already exists returns null.
        assertNull(manager.createFolder("Saves"));

        manager.path.addLevel("Saves");
        OutputStream out = manager.makeFile("home.lcf");
        out.write("data".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertTrue(new File(root, "Saves/home.lcf").isFile());
        try (InputStream in = manager.openFile("home.lcf")) {
            assertEquals("data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Item listed = manager.getItemListing().get(0);
        assertTrue(listed.isFile());
        // size is the byte count of the four bytes written.
        assertEquals(4, listed.size);

        manager.path.upLevel();
        // A folder that still holds a file is not deleted.
        assertFalse(manager.deleteItem("Saves"));
        manager.path.addLevel("Saves");
        assertTrue(manager.deleteItem("home.lcf"));
        // A second delete of the same name answers false.
        assertFalse(manager.deleteItem("home.lcf"));
        manager.path.upLevel();
        assertTrue(manager.deleteItem("Saves"));
        assertFalse(new File(root, "Saves").exists());
    }
}
