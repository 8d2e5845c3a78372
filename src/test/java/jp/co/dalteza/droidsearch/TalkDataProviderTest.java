package jp.co.dalteza.droidsearch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalteza.droidsearch.provider.TalkDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlSax.class)
public class TalkDataProviderTest {

    /** The droid's query (DroidController_Talk's selection) for a language and a moment. */
    private static List<String> talk(ContentResolver cr, String lang, int year, int month, int day, int hour) {
        String[] args = {lang, String.format("*%04d*", year), String.format("*%02d*", month),
                String.format("*%02d*", day), String.format("*%02d*", hour), "*30*", "*35*"};
        List<String> lines = new ArrayList<String>();
        Cursor c = TalkDataProvider.query(cr, "talk_data", new String[]{"content"},
                DroidController_Talk.TalkDataSelection, args, null);
        while (c.moveToNext()) {
            lines.add(c.getString(0));
        }
        c.close();
        return lines;
    }

    @Test
    public void presetIsInstalledAndMatchesTheDroidsConditions() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // the provider expands the preset on its own thread, a line at a time: wait for the last line the test reads
        for (int i = 0; i < 100 && !talk(cr, "ja", 2025, 1, 2, 23).contains("あけましておめでとうございます！"); i++) {
            Thread.sleep(100);
        }

        List<String> afternoon = talk(cr, "en", 2024, 6, 15, 14);
        assertTrue(afternoon.contains("Hello! Shall I search for something?"));
        assertFalse(afternoon.contains("Good morning! Have a nice day."));
        assertFalse(afternoon.contains("こんにちは！何か探しましょうか？"));

        assertTrue(talk(cr, "en", 2024, 6, 15, 7).contains("Good morning! Have a nice day."));
        assertTrue(talk(cr, "ja", 2025, 1, 2, 23).contains("あけましておめでとうございます！"));
        assertFalse(talk(cr, "ja", 2025, 1, 12, 23).contains("あけましておめでとうございます！"));
    }
}
