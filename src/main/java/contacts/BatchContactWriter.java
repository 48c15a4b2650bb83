/*
 * Collects the content-provider operations built for each parsed entry into groups of five
 * entries, and applies each group to the contacts provider in one applyBatch call when flush runs.
 * write appends an entry's operations to the newest group and opens a fresh group after every
 * fifth entry. flush then sends the non-empty groups in order. If requested, existing raw contacts
 * are deleted once, filtered by account, before the first group is applied. Failures are logged
 * and reported to the callback as numeric codes instead of being thrown.
 */
package contacts;

import app.backup.request.CompletionCallback;
import app.util.Logger;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * 批量写入 EntryHandler，将解析出的 .vcf 联系人通过 ContentProvider 操作
 * 小批量写入数据库（每批最多5条）
 */
public final class BatchContactWriter implements EntryHandler {
    public static final Companion companion = new Companion(null);
    private static String TAG = VCardTag.companion.getTag();
    private final boolean cleanupOnStart;
    private final ContentResolver resolver;
    private final Account account;
    private final CompletionCallback callback;
    /**
     * Groups of operations. Only the last group receives new operations, and flush does not clear
     * the groups.
     */
    private ArrayList<ArrayList<ContentProviderOperation>> batches;
    /**
     * Entries counted into the last group so far; reset to 0 when it reaches 5.
     */
    private int batchCount;
    /**
     * Holds the first result URI of each group that was applied; this code only appends to it.
     */
    private final ArrayList<Uri> insertedUris;
    /**
     * Set after the first cleanup attempt, whether it succeeded or not, so deletion runs at most
     * once per writer.
     */
    private boolean cleanupDone;
    /**
     * Sum of time spent inside write only; the time spent applying groups in flush is not added
     * here.
     */
    private long totalElapsedMs;

    /**
     * 构造批量写入器
     * @param mContentResolver ContentResolver
     * @param cleanupOnStart 是否在开始写入前清理现有联系人
     * @param accountProvider 用于筛选待删除联系人的账户（可为空）
     * @param callback 错误码回调
     */
    public BatchContactWriter(ContentResolver mContentResolver,
                              boolean cleanupOnStart,
                              Account accountProvider,
                              CompletionCallback callback) {
        Intrinsics.checkNotNullParameter(mContentResolver, "mContentResolver");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.resolver = mContentResolver;
        this.cleanupOnStart = cleanupOnStart;
        this.account = accountProvider;
        this.callback = callback;
        this.batches = new ArrayList<>();
        this.insertedUris = new ArrayList<>();
    }

    /** 供日志消息读取累计耗时 */
    public static final long getTotalElapsedMs(BatchContactWriter writer) {
        return writer.totalElapsedMs;
    }

    @Override
    public void onStart() {
    }

    /**
     * 将实体写入到当前批次中，达到批量阈值时开启新批次
     * @param builder 实体构建器
     */
    @Override
    public void write(EntryBuilder builder) {
        long startTime = System.currentTimeMillis();
        if (batches.isEmpty()) {
            batches.add(new ArrayList<>());
        }

        // Operations always go into the newest group.
        int lastBatchIndex = CollectionsKt.getLastIndex(batches);
        ArrayList<ContentProviderOperation> batch = batches.get(lastBatchIndex);

        // A null builder adds no operations but still counts toward the five-entry group size.
        if (builder != null) {
            builder.buildOperations(resolver, batch);
        }

        batchCount++;
        // Example: the 5th entry opens a new empty group, so 12 entries give groups of 5, 5 and 2.
        // Exactly 10 entries leave a trailing empty group, which flush skips.
        if (batchCount >= 5) {
            batches.add(new ArrayList<>());
            batchCount = 0;
        }
        totalElapsedMs += (System.currentTimeMillis() - startTime);
    }

    /**
     * 将所有批次写入数据库，并记录耗时
     */
    @Override
    public void flush() {
        if (!batches.isEmpty()) {
            for (ArrayList<ContentProviderOperation> operations : batches) {
                // Empty groups, such as the one opened right after a fifth entry, are skipped so
                // no empty batch is sent.
                if (operations != null && !operations.isEmpty()) {
                    // A group whose insert fails yields null and is left out of insertedUris;
                    // later groups are still tried.
                    Uri result = insertBatch(operations);
                    if (result != null) {
                        insertedUris.add(result);
                    }
                }
            }
        }

        if (Settings.INSTANCE.isVerboseLogging()) {
            Logger.companion.logDebugWithTag(TAG, new CommitTimeMessage(this));
        }
    }

    /**
     * Runs the one-time cleanup if requested, then applies the group under the contacts authority.
     * Returns the URI of the first operation's result, or null after reporting an error code.
     */
    private final Uri insertBatch(ArrayList<ContentProviderOperation> data) {
        try {
            // Cleanup is tied to the first group actually sent, so it happens before any new
            // contacts from this writer are inserted.
            if (cleanupOnStart && !cleanupDone) {
                try {
                    deleteExistingContacts();
                } catch (Exception e) {
                    Logger.companion.logErrorWithThrowable(TAG, e, RemoveErrorMessage.INSTANCE);
                    // If deletion throws, code 715 is reported and this group is not applied.
                    // Because the finally block marks cleanup done, the next group is applied
                    // without retrying the deletion.
                    callback.onStateChanged(715);
                    return null;
                } finally {
                    cleanupDone = true;
                }
            }

            ContentResolver contentResolver = resolver;
            Intrinsics.checkNotNull(data);
            ContentProviderResult[] results =
                    contentResolver.applyBatch(ContactsContract.AUTHORITY, data);
            Intrinsics.checkNotNullExpressionValue(results,
                    "mContentResolver.applyBa\u2026ationList!!\n            )");
            
            // An empty result array or a null first result counts as failure and reports 716, as
            // do the RemoteException and OperationApplicationException handlers below.
            if (results.length != 0 && results[0] != null) {
                return results[0].uri;
            }
            
            Logger.companion.logDebugWithTag(TAG, InsertErrorMessage.INSTANCE);
            callback.onStateChanged(716);
        } catch (RemoteException e) {
            Logger.companion.logErrorWithTag(TAG, new RemoteExceptionMessage(e));
            callback.onStateChanged(716);
        } catch (OperationApplicationException e) {
            Logger.companion.logErrorWithTag(TAG, new OperationErrorMessage(e));
            callback.onStateChanged(716);
        }

        return null;
    }

    /**
     * 删除指定账户的联系人；未指定账户时删除账户类型不属于两个排除类型的联系人
     */
    private final void deleteExistingContacts() {
        // Pages through matching raw contacts 50 at a time and collects every _id first, then
        // deletes them one by one, so removals do not shift the offsets of pages still to be read.
        int limit = 50;
        Ref.IntRef offset = new Ref.IntRef();
        ArrayList<Long> idsToDelete = new ArrayList<>();
        Ref.IntRef totalRows = new Ref.IntRef();

        String selection;
        String[] selectionArguments;
        // Without an account, this matches raw contacts whose account type, with null read as
        // empty, is neither of the two listed types. With an account, it matches on account name
        // only and ignores account type.
        if (account == null) {
            selectionArguments = new String[]{
                    "jp.norvemex.mb.addressbookdelivery",
                    "jp.norvemex.mb.addressbooksync.v14"
            };
            selection = "NOT ( COALESCE(account_type, '')=? OR COALESCE(account_type, '')=? )";
        } else {
            selectionArguments = new String[]{account.name};
            selection = "account_name=?";
        }

        Cursor cursor = null;
        do {
            // The limit is appended to the sort order, which orders by _id. For example, the third
            // pass asks for rows 100 to 149 with "_id limit 100,50".
            String limitClause = "_id limit " + offset.element + "," + limit;
            Logger.companion.logDebugWithTag(TAG, new QueryLimitMessage(offset));
            cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    null, selection, selectionArguments, limitClause);

            if (cursor != null) {
                totalRows.element = cursor.getCount();
                // A page with no rows ends the paging; this is the normal exit from the loop.
                if (totalRows.element <= 0 || !cursor.moveToFirst()) {
                    cursor.close();
                    break;
                }

                Logger.companion.logDebugWithTag(TAG, new CursorCountMessage(totalRows));
                do {
                    long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    Logger.companion.logDebugWithTag(TAG, new DeleteIdMessage(rowId));
                    idsToDelete.add(rowId);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            // Apart from the empty-page break, the loop ends only when query returns a null
            // cursor.
            offset.element += limit;
        } while (cursor != null);

        for (Long id : idsToDelete) {
            Uri baseUri = ContactsContract.RawContacts.CONTENT_URI;
            String selectClause = "_id=?";
            String[] deleteArgs = new String[]{String.valueOf(id.longValue())};
            // Deletes run one at a time. An exception here propagates to insertBatch, which
            // reports 715.
            resolver.delete(baseUri, selectClause, deleteArgs);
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
