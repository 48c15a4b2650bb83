package app.backup.request;

/**
 * リスナ
 */
public interface TransferListener {

    /**
     * 進捗報告
     *
     * @param value 進捗
     */
    void onProgress(int value);

    /**
     * 項目進捗報告
     *
     * @param message メッセージ
     * @param value 進捗
     */
    void onEntry(String message, long value);

}
