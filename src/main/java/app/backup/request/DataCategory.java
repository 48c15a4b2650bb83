package app.backup.request;

/**
 * データ分類定義
 */
public enum DataCategory {

    /** アドレス帳 */
    CONTACT,

    /** メール */
    MAIL,

    /** 通話履歴 */
    CALL_LOG,

    /** カレンダー */
    CALENDAR,

    /** 静止画 */
    IMAGE,

    /** 動画 */
    VIDEO,

    /** 音声 */
    AUDIO,

    /** 外部_静止画 **/
    EXTERNAL_IMAGE,

    /** 外部_動画 **/
    EXTERNAL_VIDEO,

    /** 外部_音声 **/
    EXTERNAL_AUDIO,

    /** 未指定 */
    NONE
}
