/*
 * Captures the generic type ArrayList<CallLogEntry> so that Gson can read a list of entries.
 */
package calllog;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class CallLogListToken extends TypeToken<ArrayList<CallLogEntry>> {
    CallLogListToken() {
        super();
    }
}
