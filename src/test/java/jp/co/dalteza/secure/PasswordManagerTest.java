package jp.co.dalteza.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordManagerTest {
    private static final byte[] OLD_KEY = "1234".getBytes();
    private static final byte[] NEW_KEY = "abcd".getBytes();

    private static String storedPassword(PasswordManager manager) {
        Cursor c = manager.getItems(null, null);
        c.moveToFirst();
        String ret = c.getString(c.getColumnIndex(PasswordManager.ItemColumns.PASSWORD));
        c.close();
        return ret;
    }

    private static byte[] decrypt(byte[] key, String stored) {
        SecureController controller = new SecureController();
        controller.setPassword(key, 4);
        return controller.decryptData(Base64.decode(stored, Base64.DEFAULT));
    }

    @Test
    public void vaultKeepsItemsEncryptedUnderThePassword() {
        PasswordManager manager = PasswordManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setPassword(OLD_KEY);
        assertTrue(manager.isSetPassword());
        assertTrue(manager.checkPassword(OLD_KEY));
        assertFalse(manager.checkPassword(NEW_KEY));

        assertTrue(manager.registerItem("mail", "alice", "s3cret", "pin", "0000"));
        assertFalse(manager.registerItem("mail", "bob", "other", "pin", "1111"));
        StringBuilder account = new StringBuilder(), password = new StringBuilder(), name = new StringBuilder(), data = new StringBuilder();
        assertTrue(manager.getItem("mail", account, password, name, data));
        assertEquals("alice/s3cret/pin/0000", account + "/" + password + "/" + name + "/" + data);
        String stored = storedPassword(manager);
        assertFalse(stored.contains("s3cret"));

        // a wrong old key changes nothing
        assertEquals(0, manager.changePassword(NEW_KEY, NEW_KEY));
        assertTrue(manager.checkPassword(OLD_KEY));

        assertEquals(0, manager.changePassword(NEW_KEY, OLD_KEY));
        assertTrue(manager.checkPassword(NEW_KEY));
        assertFalse(manager.checkPassword(OLD_KEY));
        stored = storedPassword(manager);
        assertNull(decrypt(OLD_KEY, stored));
        assertTrue(new String(decrypt(NEW_KEY, stored)).endsWith("s3cret"));
        assertTrue(manager.getItem("mail", account, password, name, data));
        assertEquals("s3cret", password.toString());

        manager.removeAllData();
        assertFalse(manager.isSetPassword());
        Cursor c = manager.getItems(null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void controllerNeedsTheSameKey() {
        byte[] plain = "w9d=euDFhello".getBytes();
        SecureController controller = new SecureController();
        assertNull(controller.encryptData(plain));
        assertTrue(controller.setPassword(OLD_KEY, 4));
        byte[] encrypted = controller.encryptData(plain);
        assertArrayEquals(plain, controller.decryptData(encrypted));

        SecureController other = new SecureController();
        other.setPassword(NEW_KEY, 4);
        assertNull(other.decryptData(encrypted));

        encrypted[encrypted.length - 1] ^= 1;
        assertNull(controller.decryptData(encrypted));
    }
}
