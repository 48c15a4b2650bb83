/*
 * Turns parser callbacks into entry builders and hands finished entries to registered handlers.
 * beginEntry pushes a new builder for the configured type and account onto a stack and makes it
 * current, and property calls go to that builder. endEntry completes the builder, passes it to
 * every handler in registration order, attaches it as a child of the builder below it and pops it.
 * start and flush are forwarded to each handler, so handlers must be added before the session
 * starts.
 */
package contacts;

import android.accounts.Account;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 实体构建管道，负责根据EntryBuilder构建实体并通过Handler分发
 */
public final class EntryPipeline implements EntrySession {
    public static final Companion companion = new Companion(null);
    private static final String TAG = VCardTag.companion.getTag();
    private EntryBuilder current;
    /**
     * Open builders, innermost last; current is always the top element, or null when the stack is
     * empty.
     */
    private final ArrayList<EntryBuilder> stack;
    private final int type;
    private final Account account;
    private final ArrayList<EntryHandler> handlers;

    /**
     * 构造实体管道
     * @param type 实体类型常量
     * @param account 账户信息（可为空）
     */
    public EntryPipeline(int type, Account account) {
        this(type, account, (String) null);
    }

    /**
     * 开始实体会话，通知所有处理器会话开始
     */
    @Override
    public void start() {
        for (EntryHandler handler : handlers) {
            handler.onStart();
        }
    }

    /**
     * 通知所有处理器刷新实体数据
     */
    @Override
    public void flush() {
        for (EntryHandler handler : handlers) {
            handler.flush();
        }
    }

    /**
     * 开始新的实体，创建实体构建器并推入堆栈
     */
    @Override
    public void beginEntry() {
        this.current = new EntryBuilder(this.type, this.account);
        EntryBuilder pushedEntry = this.current;
        this.stack.add(pushedEntry);
    }

    /**
     * 结束当前实体，完成构建并通知所有处理器，处理父子关系
     */
    @Override
    public void endEntry() {
        EntryBuilder completedEntry = this.current;
        // Ending with no open entry does nothing.
        if (completedEntry == null) {
            return;
        }

        Intrinsics.checkNotNull(this.current);
        this.current.complete();
        // A nested entry is written to the handlers as soon as it ends, before its parent is
        // completed.
        for (EntryHandler handler : this.handlers) {
            handler.write(this.current);
        }

        int stackSize = this.stack.size();
        EntryBuilder parentEntry = null;
        // Example: begin A, begin B, end: B is written and added to A, and current becomes A. A
        // second end writes A and leaves current null.
        if (stackSize > 1) {
            parentEntry = (EntryBuilder) this.stack.get(stackSize - 2);
            if (parentEntry != null) {
                EntryBuilder currentEntry = this.current;
                Intrinsics.checkNotNull(currentEntry);
                parentEntry.addChild(currentEntry);
            }
        }

        this.current = parentEntry;
        // Removes the completed builder from the top of the stack.
        this.stack.remove(stackSize - 1);
    }

    @Override
    public void addProperty(Property property) {
        Intrinsics.checkNotNullParameter(property, "property");
        EntryBuilder currentEntry = this.current;
        // Property calls require an open entry from beginEntry; otherwise this null check throws.
        Intrinsics.checkNotNull(currentEntry);
        currentEntry.addProperty(property);
    }

    @Override
    public void writeProperty(Property property, ArrayList<String> titleList) {
        Intrinsics.checkNotNullParameter(property, "property");
        Intrinsics.checkNotNullParameter(titleList, "titleList");
        EntryBuilder currentEntry = this.current;
        Intrinsics.checkNotNull(currentEntry);
        currentEntry.addPropertyValues(property, titleList);
    }

    /**
     * 添加处理器到管道中
     * @param entryHandler 实体处理器
     */
    public final void addHandler(EntryHandler entryHandler) {
        Intrinsics.checkNotNullParameter(entryHandler, "entryHandler");
        this.handlers.add(entryHandler);
    }

    /**
     * 构造实体管道
     * @param entryType 实体类型常量
     * @param account 账户信息（可为空）
     * @param defaultName 未被使用
     */
    public EntryPipeline(int entryType, Account account, String defaultName) {
        // defaultName is neither stored nor read.
        this.type = entryType;
        this.account = account;
        this.stack = new ArrayList<>();
        this.handlers = new ArrayList<>();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
