/*
 * Round-trips a short XML payload through encryptStream and decryptStream in memory and checks the
 * file layout. With no password the file is a 13-byte header followed by the plain payload; with a
 * password it carries a fixed overhead. Damaged headers and truncated data fail with specific
 * exception messages. The extension helpers are checked separately, after initialize sets the
 * extension.
 */
package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FenmerenConfigurationFileTest {
    private static final byte[] DATA = "<configuration version=\"3\"/>".getBytes(StandardCharsets.UTF_8);

    private static byte[] write(String password) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        OutputStream out = FenmerenConfigurationFile.encryptStream(file, password);
        out.write(DATA);
        // Flushes the encrypting stream so its bytes reach the array before the array is copied
        // out.
        out.flush();
        file.close();
        return file.toByteArray();
    }

    private static byte[] read(byte[] file, String password) throws Exception {
        InputStream in = FenmerenConfigurationFile.decryptStream(new ByteArrayInputStream(file), password);
        return in.readAllBytes();
    }

    /**
     * Passes when reading fails in the expected way: a WrongPasswordException when message is
     * null, otherwise an Exception of exactly that class carrying that message. A successful read
     * calls fail, whose AssertionError is not an Exception and so escapes both catches.
     */
    private static void refused(byte[] file, String password, String message) throws Exception {
        try {
            read(file, password);
            fail("read " + message);
        } catch (WrongPasswordException e) {
            assertEquals(null, message);
        } catch (Exception e) {
            assertEquals(Exception.class, e.getClass());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void plainAndEncryptedFilesReadBackWithTheRightPassword() throws Exception {
        // An empty or null password writes a plain file whose payload starts after 13 header bytes
        // and can be read with any password, null included.
        byte[] plain = write("");
        assertArrayEquals(DATA, Arrays.copyOfRange(plain, 13, plain.length));
        assertArrayEquals(DATA, read(plain, null));
        assertArrayEquals(DATA, read(plain, "any"));
        assertArrayEquals(DATA, read(write(null), ""));

        byte[] secret = write("s3cret");
        // The encrypted file is the payload length plus a fixed 53 bytes (12 + 1 + 32 + 8).
        assertEquals(12 + 1 + 32 + 8 + DATA.length, secret.length);
        assertFalse(new String(secret, StandardCharsets.ISO_8859_1).contains("configuration"));
        assertArrayEquals(DATA, read(secret, "s3cret"));
        // Encrypting the same data twice gives different bytes, so part of the output varies with
        // each write.
        assertFalse(Arrays.equals(secret, write("s3cret")));
    }

    @Test
    public void encryptedFileRefusesAWrongOrEmptyPassword() throws Exception {
        byte[] secret = write("s3cret");
        refused(secret, "S3cret", null);
        refused(secret, "", null);
        refused(secret, null, null);
        // A file cut to 20 bytes fails as unreadable rather than as a wrong password.
        refused(Arrays.copyOf(secret, 20), "s3cret", "Cannot read input file correctly.");
    }

    @Test
    public void foreignFilesAreRefusedByHeaderVersionAndEncoding() throws Exception {
        byte[] plain = write("");
        byte[] header = plain.clone();
        header[0] = 'f';
        refused(header, "", "Wrong file header found.");
        refused("<?xml version=\"1.0\"?>".getBytes(StandardCharsets.UTF_8), "", "Wrong file header found.");
        byte[] version = plain.clone();
        // Byte 11 carries the version and byte 12 the encoding method; changing either one gives
        // its own message.
        version[11] = 9;
        refused(version, "", "Wrong file version found.");
        byte[] encoding = plain.clone();
        encoding[12] = 0;
        refused(encoding, "", "Wrong file encoding method found.");
    }

    @Test
    public void extensionIsAddedAndRemovedIgnoringCase() {
        FenmerenConfigurationFile.initialize(".lcf");
        assertTrue(FenmerenConfigurationFile.hasExtension("home.LCF"));
        // The extension alone does not count as a name with that extension, null is answered
        // false, and matching ignores case.
        assertFalse(FenmerenConfigurationFile.hasExtension(".lcf"));
        assertFalse(FenmerenConfigurationFile.hasExtension("home.txt"));
        assertFalse(FenmerenConfigurationFile.hasExtension(null));
        assertEquals("home.lcf", FenmerenConfigurationFile.withExtension("home"));
        assertEquals("home.Lcf", FenmerenConfigurationFile.withExtension("home.Lcf"));
        assertEquals("", FenmerenConfigurationFile.withExtension(""));
        assertEquals("home", FenmerenConfigurationFile.withoutExtension("home.LCF"));
        assertEquals("home.txt", FenmerenConfigurationFile.withoutExtension("home.txt"));
        assertEquals(".lcf", FenmerenConfigurationFile.withoutExtension(".lcf"));
    }
}
