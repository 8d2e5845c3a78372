package jp.co.dalteza.droidsearch.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingProviderTest {

    private static int databaseVersion(ContentResolver cr) {
        try {
            Cursor c = UserSettingProvider.query(cr, "manage_data", new String[]{"data_00"}, null, null, null);
            int ret = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            return ret;
        } catch (IllegalStateException e) {
            // the migration closes the database between its steps
            return 0;
        }
    }

    @Test
    public void profileWithExtensionAndExtraIsSavedAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        // the provider migrates its tables on its own thread and writes version 3 last
        for (int i = 0; i < 100 && databaseVersion(cr) != 3; i++) {
            Thread.sleep(100);
        }

        final AtomicInteger changes = new AtomicInteger();
        UserSettingProvider.registerContentObserver(cr, "setting", false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        });

        SettingEntry setting = new SettingEntry();
        setting.id = UserSettingProvider.getNextUserSettingId(context);
        setting.settingName = "Office";
        setting.enableWifi = UserSettingProvider.ENABLE;
        setting.settingTimeoutBlSecond = 30;
        UserSettingProvider.insert(cr, "setting", SettingEntry.entryToValues(setting));
        assertEquals(1, changes.get());

        // a temporary (negative) id is kept as given
        ExtensionEntry extension = new ExtensionEntry();
        extension.id = UserSettingProvider.getNextTempExtensionId(context);
        extension.settingId = setting.id;
        extension.packageName = "com.example.app";
        extension.className = "com.example.app.Main";
        UserSettingProvider.insert(cr, "extension", ExtensionEntry.entryToValues(extension));

        ExtensionExtraEntry extra = new ExtensionExtraEntry();
        extra.id = UserSettingProvider.getNextExtensionExtraId(context);
        extra.extensionId = extension.id;
        extra.extraType = 9;
        extra.extraName = "query";
        extra.extraValue = "droid";
        UserSettingProvider.insert(cr, "extension_extra", ExtensionExtraEntry.entryToValues(extra));

        Cursor c = UserSettingProvider.query(cr, "setting", null, "_id=?", new String[]{String.valueOf(setting.id)}, null);
        assertTrue(c.moveToFirst());
        SettingEntry readSetting = SettingEntry.SCHEMA.cursorToObject(c, new SettingEntry());
        c.close();
        assertEquals(setting.id, readSetting.id);
        assertEquals("Office", readSetting.settingName);
        assertEquals(UserSettingProvider.ENABLE, readSetting.enableWifi);
        assertEquals(30, readSetting.settingTimeoutBlSecond);

        c = UserSettingProvider.query(cr, "extension", null, "setting_id=?", new String[]{String.valueOf(setting.id)}, null);
        ExtensionEntry readExtension = ExtensionEntry.cursorToEntry(c, 0);
        c.close();
        assertTrue(readExtension.id < 0);
        assertEquals(extension.id, readExtension.id);
        assertEquals("com.example.app.Main", readExtension.className);

        c = UserSettingProvider.query(cr, "extension_extra", null, "extension_id=?", new String[]{String.valueOf(readExtension.id)}, null);
        ExtensionExtraEntry readExtra = ExtensionExtraEntry.cursorToEntry(c, 0);
        c.close();
        assertEquals("query", readExtra.extraName);
        assertEquals("droid", readExtra.extraValue);

        setting.settingName = "Home";
        UserSettingProvider.update(cr, "setting", SettingEntry.entryToValues(setting), "_id=?", new String[]{String.valueOf(setting.id)});
        assertEquals(2, changes.get());
        assertEquals(1, UserSettingProvider.delete(cr, "setting", "_id=?", new String[]{String.valueOf(setting.id)}));
        assertEquals(3, changes.get());
    }
}
