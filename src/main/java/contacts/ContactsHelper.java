package contacts;

import android.content.ContentResolver;
import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 提供导入联系人用的 ContentResolver。应用启动时以 init 交给它应用的 Context。
 */
public final class ContactsHelper {
    public static final Companion companion = new Companion(null);
    private static Context appContext;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /** Keeps the application context of the given context. */
        public final void init(Context context) {
            appContext = context.getApplicationContext();
        }

        /** The resolver of the application given to init. */
        public final ContentResolver getContentResolver() {
            return appContext.getContentResolver();
        }
    }
}
