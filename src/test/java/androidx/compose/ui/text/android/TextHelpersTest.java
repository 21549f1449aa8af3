/*
 * Checks each overload of Paint29$$ExternalSyntheticApiModelOutline0.m against platform classes
 * under Robolectric. What an overload wraps must come back unchanged, and what it builds must be
 * non-null or equal to a LocaleList built directly. The paint overload must set the paint's text
 * locales.
 */
package androidx.compose.ui.text.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.LocaleList;

import androidx.compose.ui.text.platform.AndroidTextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextHelpersTest {
    @Test
    public void eachHelperBuildsOrSetsWhatItsNameSays() throws Exception {
        Intent intent = new Intent("refresh");
        assertSame(intent, Paint29$$ExternalSyntheticApiModelOutline0.m(intent).getIntent());

        // Any open file serves here, since only its descriptor is passed to m; the test never
        // reads the file's contents.
        try (FileInputStream font = new FileInputStream(System.getProperty("java.home") + "/release")) {
            assertNotNull(Paint29$$ExternalSyntheticApiModelOutline0.m(font.getFD()).build());
        }

        LocaleList locales = Paint29$$ExternalSyntheticApiModelOutline0.m(new Locale[] {Locale.US, Locale.FRANCE});
        assertEquals(new LocaleList(Locale.US, Locale.FRANCE), locales);
        assertEquals(locales, Paint29$$ExternalSyntheticApiModelOutline0.m(locales).getLocales());

        AndroidTextPaint paint = new AndroidTextPaint(0, 1f);
        Paint29$$ExternalSyntheticApiModelOutline0.m(paint, locales);
        assertEquals(locales, paint.getTextLocales());
    }
}
