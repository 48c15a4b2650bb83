/*
 * Base for importers that read a vCard file and store its contacts. open records the path and
 * builds an entry pipeline whose handlers are a batching contacts writer and a handler that does
 * nothing. importFile then lets the subclass configure that session, opens the file and hands the
 * stream to the subclass's parse. open must run before importFile; otherwise configure is skipped.
 */
package contacts;

import app.backup.request.CompletionCallback;
import app.util.Logger;
import app.vcard.VCardException;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * VCardImporter（抽象基类）
 * 负责打开文件、构建 EntrySession、解析并将解析结果写入 ContactsProvider
 */
public abstract class VCardImporter {
    public static final Companion companion = new Companion(null);
    private static final String TAG = VCardImporter.class.getSimpleName();
    private final CompletionCallback callback;
    private final Context context;
    private final ContentResolver resolver;
    /**
     * Set only by open and read by importFile.
     */
    private String path;
    private EntrySession session;

    /**
     * 构造 VCardImporter
     * @param context 应用上下文
     * @param contentResolver ContentResolver
     * @param account 目标账户（可为空）
     * @param callback 错误码回调
     */
    public VCardImporter(Context context, ContentResolver contentResolver, Account account, CompletionCallback callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.context = context;
        this.resolver = contentResolver;
        this.callback = callback;
        this.path = "";
    }

    public abstract void finish();

    /**
     * 解析输入流
     * @param input InputStream
     */
    protected abstract void parse(InputStream input) throws VCardException, IOException;

    /**
     * 配置 EntrySession
     * @param session EntrySession
     */
    protected abstract void configure(EntrySession session);

    /**
     * 设置文件路径并构建 EntrySession
     * @param path 文件路径
     * @param account 目标账户
     * @param cleanupOnStart 是否在导入前复位/清理现有联系人
     */
    public final void open(String path, Account account, boolean cleanupOnStart) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        // The same account is given to each entry builder and is used by the writer to filter
        // cleanup.
        int entryType = Settings.INSTANCE.getEntryType();
        EntryPipeline pipeline = new EntryPipeline(entryType, account);
        // The writer reports its error codes through this importer's callback.
        pipeline.addHandler(new BatchContactWriter(this.resolver, cleanupOnStart, account, this.callback));
        pipeline.addHandler(new NoOpEntryHandler());
        this.session = pipeline;
    }

    /**
     * 文件导入
     */
    public final void importFile() throws VCardException, IOException {
        EntrySession currentSession = this.session;
        // configure runs before the file is opened, so it is called even when opening the file
        // then fails.
        if (currentSession != null) {
            Intrinsics.checkNotNull(currentSession);
            configure(currentSession);
        }

        InputStream inputStream;
        try {
            inputStream = new FileInputStream(this.path);
        } catch (IOException e) {
            Logger.companion.logDebugWithTag(TAG, new FileOpenErrorMessage(e));
            this.callback.onStateChanged(713);
            return;
        }
        parse(inputStream);
    }

    /**
     * 空操作实体处理器
     */
    public static final class NoOpEntryHandler implements EntryHandler {
        @Override
        public void onStart() {
        }

        @Override
        public void write(EntryBuilder entryBuilder) {
        }

        @Override
        public void flush() {
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
