/*
 * Holds one call log row, which is the unit of both backup and restore. CallLogComposer fills it
 * from a cursor and Gson writes it out; CallLogParser gets it back from Gson and turns it into
 * insert values. Gson uses the serialized names, so the file carries the single-letter keys. A key
 * missing from the file keeps its default: an empty number, and zero for the rest.
 */
package calllog;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.annotations.SerializedName;

public final class CallLogEntry {
    // JSON keys of the call log file
    @SerializedName("b")
    private long date;
    /**
     * An entry with no "c" key keeps type 0, which CallLogParser inserts as type 3 on restore.
     */
    @SerializedName("c")
    private int type;
    @SerializedName("d")
    private long duration;
    @SerializedName("a")
    private String number = "";

    public final long getDate() {
        return date;
    }

    public final long getDuration() {
        return duration;
    }

    public final String getNumber() {
        return number;
    }

    public final int getType() {
        return type;
    }

    public final void setDate(long date) {
        this.date = date;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final void setNumber(String number) {
        Intrinsics.checkNotNullParameter(number, "<set-?>");
        this.number = number;
    }

    public final void setType(int type) {
        this.type = type;
    }

    /**
     * Example: number 100, date 5, type 1 and duration 60 give "CallLog {
     * number:100,date:5,type:1,duration:60 }".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CallLog");
        sb.append(' ');
        sb.append("{ number:");
        sb.append(number);
        sb.append(',');
        sb.append("date:");
        sb.append(date);
        sb.append(',');
        sb.append("type:");
        sb.append(type);
        sb.append(',');
        sb.append("duration:");
        sb.append(duration);
        sb.append(' ');
        sb.append('}');
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "builder.append(\"CallLog \u2026)\n            .toString()");
        return sb2;
    }
}
