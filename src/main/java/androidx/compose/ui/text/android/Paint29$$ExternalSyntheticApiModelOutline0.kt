/*
 * Static one-call wrappers that build platform job, font and locale objects from their arguments,
 * or assign a locale list to a text paint.
 */
package androidx.compose.ui.text.android

import android.app.job.JobWorkItem
import android.content.Intent
import android.graphics.Typeface
import android.os.LocaleList
import android.text.style.LocaleSpan
import androidx.compose.ui.text.platform.AndroidTextPaint
import java.io.FileDescriptor
import java.util.Locale

public class `Paint29$$ExternalSyntheticApiModelOutline0` {
    public companion object {
        @JvmStatic
        public fun m(intent: Intent): JobWorkItem {
            return JobWorkItem(intent)
        }

        @JvmStatic
        public fun m(descriptor: FileDescriptor): Typeface.Builder {
            // Returns an unbuilt builder, so the caller must still call build() to obtain a
            // Typeface.
            return Typeface.Builder(descriptor)
        }

        @JvmStatic
        public fun m(locales: Array<Locale>): LocaleList {
            // The spread passes the array as varargs; the platform constructor rejects null or
            // duplicate locales.
            return LocaleList(*locales)
        }

        @JvmStatic
        public fun m(list: LocaleList): LocaleSpan {
            return LocaleSpan(list)
        }

        @JvmStatic
        public fun m(): Unit {
        }

        @JvmStatic
        @Suppress("EXPOSED_PARAMETER_TYPE") // AndroidTextPaint is compose-internal, reached through -Xfriend-paths
        public fun m(paint: AndroidTextPaint, list: LocaleList): Unit {
            // Replaces the paint's whole locale list; the platform setter rejects an empty list.
            paint.textLocales = list
        }

        @JvmStatic
        public fun `m$1`(): Unit {
        }
    }
}
