/*
 * Imports a vCard stream into contacts. configure must hand over the session before parse runs,
 * because parse wraps that session in a CountingSession that passes every call straight through.
 * While the parser drives the wrapper, the callback gets the running count each time a top-level
 * card closes. A parse that neither fails nor is canceled ends with onCompleted and the final
 * count. finish only sets the parser's cancel flag, which is checked once parse returns.
 */
package contacts;

import app.backup.request.CompletionCallback;
import app.util.Logger;
import app.vcard.VCardException;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * 把收到的 .vcf 导入 ContactsProvider：VCardStreamParser 把卡片交给 open 建好的会话，
 * 每完成一个联系人报告一次进度，全部写入后报告完成。
 */
public final class ContactsImporter extends VCardImporter {
    private static final String TAG = VCardTag.companion.getTag();
    private final CompletionCallback callback;
    private final VCardStreamParser parser = new VCardStreamParser();
    private EntrySession session;

    /**
     * @param account 目标账户（可为空）
     * @param callback 进度、完成和错误码（713 文件、714 解析、715/716 写入、9902 取消）的回调
     */
    public ContactsImporter(Context context, Account account, CompletionCallback callback, ContentResolver contentResolver) {
        super(context, contentResolver, account, callback);
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
    }

    /** Cancels the parse; nothing of the file is written then. */
    @Override
    public void finish() {
        parser.cancel();
    }

    @Override
    protected void configure(EntrySession session) {
        this.session = session;
    }

    @Override
    protected void parse(InputStream input) throws VCardException, IOException {
        // A new wrapper for each parse, so the count starts at 0 for every file.
        CountingSession counting = new CountingSession(session);
        try {
            parser.parse(input, counting);
        } catch (VCardException e) {
            Logger.companion.logDebugWithTag(TAG, () -> "vCard decode error : " + e.getMessage());
            callback.onStateChanged(714);
            return;
        } finally {
            // Runs on the success, decode-error and I/O-error paths alike.
            input.close();
        }
        // A canceled parse returns normally, so only this flag tells it apart from a finished one;
        // no completion is reported then.
        if (parser.isCanceled()) {
            callback.onStateChanged(9902);
            return;
        }
        callback.onCompleted(true, counting.count);
    }

    /** Passes everything on and reports the number of finished top-level cards as progress. */
    private final class CountingSession implements EntrySession {
        private final EntrySession delegate;
        private int depth;
        private long count;

        CountingSession(EntrySession delegate) {
            this.delegate = delegate;
        }

        @Override
        public void start() {
            delegate.start();
        }

        @Override
        public void beginEntry() {
            depth++;
            delegate.beginEntry();
        }

        @Override
        public void endEntry() {
            delegate.endEntry();
            // Depth rises in beginEntry and falls here, so a nested card ends at depth 1 and is
            // not counted. Example: a card holding one nested card goes 1, 2, 1, 0 and counts
            // once.
            if (--depth == 0) {
                count++;
                callback.onProgress(count);
            }
        }

        @Override
        public void addProperty(Property property) {
            delegate.addProperty(property);
        }

        @Override
        public void writeProperty(Property property, ArrayList<String> data) {
            delegate.writeProperty(property, data);
        }

        @Override
        public void flush() {
            delegate.flush();
        }
    }
}
