/*
 * Defines each failure the backup transfer can report as a constant holding an integer error code
 * and five integer resource IDs, which the getters pass to whatever builds the error dialog:
 * title, summary line, action line, link and help. All values are fixed in each constant's
 * declaration and read through final getters, so the enum holds no mutable state. Codes fall in
 * ranges that follow the constant names, such as 711-799 for CONTACT_IMPORT, 1011-1099 for
 * CALL_LOG_IMPORT and 1111-1199 for CALENDAR_IMPORT.
 */
package app.backup.request;

/**
 * エラー
 */
public enum TransferError {

    /** オーナー未作成 */
    NOT_OWNER_ERROR(101, 2131755617,
            2131755503, 2131755504,
            2131755084, 2131755231),

    /** 低バッテリ */
    LOW_BATTERY_ERROR(102, 2131755610,
            2131755479, 2131755480,
            2131755079, 2131755231),

    /** SIM未挿入 */
    NOT_INSERTED_USIM_ERROR(103, 2131755616,
            2131755501, 2131755502,
            2131755083, 2131755231),

    /** WiFi接続設定なし */
    WIFI_SETTINGS_ERROR(104, 0, 0, 0, 0, 0),

    /** パーミッション不許可 */
    PERMISSION_DENIED_ERROR(105, 2131755619,
            2131755511, 2131755512,
            2131755087, 2131755088),

    /** DMWD情報なし */
    NOT_FOUND_DMWD_INFO(106, 2131755614,
            2131755497, 2131755498,
            2131755081, 2131755231),

    /** PDBKなし */
    NOT_FOUND_PDBK_INFO(107, 2131755615,
            2131755499, 2131755500,
            2131755082, 2131755231),

    /** QR作成エラー */
    QR_CREATION_ERROR(201, 2131755622,
            2131755516,
            2131755517,
            2131755089, 2131755231),

    /** QRオーナー情報エラー */
    QR_OWNER_INFO_ERROR(202, 2131755622,
            2131755516,
            2131755517,
            2131755089, 2131755231),

    /** カメラ起動失敗 */
    CANNOT_OPEN_CAMERA_ERROR(301, 2131755587,
            2131755405, 2131755406,
            2131755049, 2131755231),

    /** QR情報エラー */
    QR_INFO_ERROR(302, 2131755646,
            2131755583,
            2131755584,
            2131755112, 2131755231),

    /** カメラ利用不許可 */
    CAMERA_PERMISSION_DENIED_ERROR(304, 2131755586,
            2131755402,
            2131755403,
            2131755048, 2131755088),

    /** 未対応端末 */
    INCOMPATIBLE_DEVICE_ERROR(303, 2131755605,
            2131755466,
            2131755467,
            2131755076, 2131755231),

    /** 接続エラー */
    FAILED_CONNECTION_ERROR(401, 2131755599,
            2131755441, 2131755442,
            2131755072, 2131755231),

    /** グループ作成エラー */
    P2P_GROUP_CREATION_ERROR(402, 0,
            2131755506, 0, 0, 0),

    /** ペアリングタイムアウト */
    P2P_PAIRING_TIMEOUT_ERROR(403, 0,
            2131755508, 0, 0, 0),

    /** サーバーアドレスエラー */
    P2P_SERVER_ADDRESS_ERROR(404, 0,
            2131755507, 0, 0, 0),

    /** クライアントアドレスエラー */
    P2P_CLIENT_ADDRESS_ERROR(405, 0,
            2131755505, 0, 0, 0),

    /** ソケット作成エラー */
    P2P_SOCKET_CREATION_ERROR(407, 0,
            2131755514, 0, 0, 0),

    /** HTTP 例外エラー */
    HTTP_IO_ERROR(501, 2131755236,
            2131755220, 2131755207,
            2131755231, 2131755231),

    /** HTTP ソケットエラー */
    HTTP_SOCKET_ERROR(501, 2131755236,
            2131755220, 2131755207,
            2131755231, 2131755231),

    /** HTTP 不明なエラー */
    HTTP_UNKNOWN_ERROR(501, 2131755236,
            2131755220, 2131755207,
            2131755231, 2131755231),

    /** バージョン不一致 */
    INCORRECT_VERSION_ERROR(601, 2131755606,
            2131755468,
            2131755469,
            2131755077, 2131755231),

    /** S-mail不明なエラー */
    S_MAIL_UNKNOWN_ERROR(800, 2131755234, 2131755229,
            2131755229, 2131755231, 2131755231),

    /** S-mailタイムアウトエラー */
    S_MAIL_TIMEOUT_ERROR(801, 2131755234, 2131755229,
            2131755214, 2131755231, 2131755231),

    /** S-mailバックアップエラー */
    S_MAIL_BACKUP_ERROR(802, 2131755234, 2131755229,
            2131755229, 2131755231, 2131755231),

    /** S-mail復元エラー */
    S_MAIL_RESTORE_ERROR(803, 2131755238, 2131755229,
            2131755229, 2131755231, 2131755231),

    /** S-mailその他のエラー */
    S_MAIL_OTHER_ERROR(804, 2131755234, 2131755229,
            2131755229, 2131755231, 2131755231),


    /** プラスメッセージ不明なエラー */
    PLUS_MSG_UNKNOWN_ERROR(900, 2131755234, 2131755223,
            2131755223, 2131755231, 2131755231),

    /** プラスメッセージタイムアウトエラー */
    PLUS_MSG_TIMEOUT_ERROR(901, 2131755234, 2131755223,
            2131755225, 2131755231, 2131755231),

    /** プラスメッセージステータスエラー */
    PLUS_MSG_STATUS_ERROR(902, 2131755234, 2131755223,
            2131755224, 2131755231, 2131755231),

    /** プラスメッセージバックアップエラー */
    PLUS_MSG_BACKUP_ERROR(903, 2131755232, 2131755223,
            2131755223, 2131755231, 2131755231),

    /** プラスメッセージ復元エラー */
    PLUS_MSG_RESTORE_ERROR(904, 2131755238, 2131755223,
            2131755223, 2131755231, 2131755231),

    /** プラスメッセージI/Oエラー */
    PLUS_MSG_IO_ERROR(905, 2131755238, 2131755223,
            2131755223, 2131755231, 2131755231),

    /** プラスメッセージアプリケーションエラー */
    PLUS_MSG_APPLICATION_ERROR(906, 2131755238, 2131755223,
            2131755223, 2131755231, 2131755231),

    /** プラスメッセージサーバエラー */
    PLUS_MSG_SERVER_ERROR(907, 2131755238, 2131755223,
            2131755223, 2131755231, 2131755231),


    /** OEMメール不明なエラー */
    OEM_MAIL_UNKNOWN_ERROR(1800, 2131755234, 2131755222,
            2131755222, 2131755231, 2131755231),

    /** OEMメールタイムアウトエラー */
    OEM_MAIL_TIMEOUT_ERROR(1801, 2131755234, 2131755222,
            2131755209, 2131755231, 2131755231),

    /** OEMメールバックアップエラー */
    OEM_MAIL_BACKUP_ERROR(1802, 2131755234, 2131755222,
            2131755222, 2131755231, 2131755231),

    /** OEMメール復元エラー */
    OEM_MAIL_RESTORE_ERROR(1803, 2131755238, 2131755222,
            2131755222, 2131755231, 2131755231),

    /** OEMメールその他のエラー */
    OEM_MAIL_OTHER_ERROR(1804, 2131755234, 2131755222,
            2131755222, 2131755231, 2131755231),


    /** 画像リクエスト作成エラー */
    IMAGE_CREATE_REQUEST_ERROR(1201, 2131755232, 2131755226,
            2131755211, 2131755231, 2131755231),

    /** 画像送信エラー */
    IMAGE_SENDING_ERROR(1202, 2131755235, 2131755231,
            2131755231, 2131755231, 2131755231),

    /** 画像受信エラー */
    IMAGE_RECEIVING_ERROR(1203, 2131755237, 2131755219,
            2131755206, 2131755231, 2131755231),


    /** 動画リクエスト作成エラー */
    VIDEO_CREATE_REQUEST_ERROR(1301, 2131755232, 2131755226,
            2131755211, 2131755231, 2131755231),

    /** 動画送信エラー */
    VIDEO_SENDING_ERROR(1302, 2131755235, 2131755231,
            2131755231, 2131755231, 2131755231),

    /** 動画受信エラー */
    VIDEO_RECEIVING_ERROR(1303, 2131755237, 2131755219,
            2131755206, 2131755231, 2131755231),


    /** 音声リクエスト作成エラー */
    AUDIO_CREATE_REQUEST_ERROR(1401, 2131755232, 2131755226,
            2131755211, 2131755231, 2131755231),

    /** 音声送信エラー */
    AUDIO_SENDING_ERROR(1402, 2131755235, 2131755231,
            2131755231, 2131755231, 2131755231),

    /** 音声受信エラー */
    AUDIO_RECEIVING_ERROR(1403, 2131755237, 2131755219,
            2131755206, 2131755231, 2131755231),

    /** アドレス帳インポートエラー */
    CONTACT_IMPORT_NO_ACCOUNT_ERROR(711, 2131755238, 2131755198,
            2131755197, 2131755231, 2131755231),
    /**
     * The CONTACT_IMPORT series uses consecutive codes 711 to 716, and every member shares the
     * same title, link and help IDs, so only the code and the message and action IDs tell these
     * constants apart.
     */
    CONTACT_IMPORT_GET_ACCOUNT_ERROR(712, 2131755238, 2131755196,
            2131755195, 2131755231, 2131755231),
    CONTACT_IMPORT_FILE_OPEN_ERROR(713, 2131755238, 2131755194,
            2131755193, 2131755231, 2131755231),
    CONTACT_IMPORT_DECODE_ERROR(714, 2131755238, 2131755192,
            2131755191, 2131755231, 2131755231),
    CONTACT_IMPORT_DB_DELETE_ERROR(715, 2131755238, 2131755188,
            2131755187, 2131755231, 2131755231),
    CONTACT_IMPORT_DB_INSERT_ERROR(716, 2131755238, 2131755190,
            2131755189, 2131755231, 2131755231),

    /**
     * The catch-all for contact import is 799, not 717, so a new specific contact import code can
     * take any value from 717 to 798 without clashing.
     */
    CONTACT_IMPORT_UNKNOWN_ERROR(799, 2131755238, 2131755200,
            2131755199, 2131755231, 2131755231),

    /** 通話履歴インポートエラー */
    CALL_LOG_IMPORT_FILE_OPEN_ERROR(1011, 2131755238, 2131755151,
            2131755150, 2131755231, 2131755231),
    /**
     * The CALL_LOG_IMPORT series follows the same pattern as contact import: codes 1011 to 1016
     * each carry their own message and action IDs, with a shared title.
     */
    CALL_LOG_IMPORT_PERMISSION_ERROR(1012, 2131755238, 2131755157,
            2131755156, 2131755231, 2131755231),
    CALL_LOG_IMPORT_NO_DATA_ERROR(1013, 2131755238, 2131755155,
            2131755154, 2131755231, 2131755231),
    CALL_LOG_IMPORT_GSON_ERROR(1014, 2131755238, 2131755153,
            2131755152, 2131755231, 2131755231),
    CALL_LOG_IMPORT_DB_DELETE_ERROR(1015, 2131755238, 2131755147,
            2131755146, 2131755231, 2131755231),
    CALL_LOG_IMPORT_DB_INSERT_ERROR(1016, 2131755238, 2131755149,
            2131755148, 2131755231, 2131755231),

    /**
     * Catch-all for call log import at 1099, separated from the specific codes in the same way as
     * 799 for contacts.
     */
    CALL_LOG_IMPORT_UNKNOWN_ERROR(1099, 2131755238, 2131755159,
            2131755158, 2131755231, 2131755231),

    /** カレンダーインポートエラー */
    CALENDAR_IMPORT_NO_ACCOUNT_ERROR(1111, 2131755238, 2131755134,
            2131755133, 2131755231, 2131755231),
    /**
     * The CALENDAR_IMPORT series runs from 1111 to 1118 and splits database failures four ways:
     * delete and insert, each for calendars and for events.
     */
    CALENDAR_IMPORT_FILE_OPEN_ERROR(1112, 2131755238, 2131755132,
            2131755131, 2131755231, 2131755231),
    CALENDAR_IMPORT_NO_DATA_ERROR(1113, 2131755238, 2131755136,
            2131755135, 2131755231, 2131755231),
    CALENDAR_IMPORT_DECODE_ERROR(1114, 2131755238, 2131755130,
            2131755129, 2131755231, 2131755231),
    CALENDAR_IMPORT_DB_DELETE_CALENDAR_ERROR(1115, 2131755238, 2131755122,
            2131755121, 2131755231, 2131755231),
    CALENDAR_IMPORT_DB_INSERT_CALENDAR_ERROR(1116, 2131755238, 2131755126,
            2131755125, 2131755231, 2131755231),
    CALENDAR_IMPORT_DB_DELETE_EVENT_ERROR(1117, 2131755238, 2131755124,
            2131755123, 2131755231, 2131755231),
    CALENDAR_IMPORT_DB_INSERT_EVENT_ERROR(1118, 2131755238, 2131755128,
            2131755127, 2131755231, 2131755231),

    /**
     * Catch-all for calendar import at 1199.
     */
    CALENDAR_IMPORT_UNKNOWN_ERROR(1199, 2131755238, 2131755138,
            2131755137, 2131755231, 2131755231),

    /** SDカードアクセスエラー */
    SD_ACCESS_ERROR(1601, 2131755238, 2131755227,
                2131755212, 2131755231, 2131755231),

    /** SDカード保存エラー */
    SD_SAVE_ERROR(1602, 2131755238, 2131755228,
                2131755213, 2131755231, 2131755231),

    /** 不明なエラー */
    UNKNOWN_ERROR(9901, 2131755642,
            2131755573, 2131755574,
            2131755109, 2131755231),

    /** キャンセル */
    CANCEL(9902, 2131755233,
            2131755216,
            2131755203, 2131755231, 2131755231),
    /** 切断 */
    DISCONNECT(9903, 2131755235,
         2131755217,
         2131755204, 2131755231, 2131755231),

    /** 保存領域不足 */
    LOW_STORAGE_ERROR(9904, 2131755238,
            2131755218,
            2131755205, 2131755231, 2131755231),

    /** データなし */
    NO_DATA_ERROR(9905, 2131755613,
            2131755495, 2131755496,
            2131755080, 2131755231),

    /** リクエストなし */
    NO_REQUEST_ERROR(9906, 2131755237,
            2131755221,
            2131755208,
            2131755231, 2131755231),

    /** ソケット接続エラー */
    SOCKET_CONNECTION_ERROR(550, 2131755236,
            2131755220, 2131755442,
            2131755072, 2131755231),

    /** ソケット通信のwriteエラー */
    SOCKET_WRITE_ERROR(599, 2131755396, 2131755395,
            2131755394, 2131755231, 2131755231),

    /**
     * This lone semicolon ends the constant list, and the comma after SOCKET_WRITE_ERROR is legal
     * Java, so a new constant goes directly above this line.
     */
    ;

    /** エラーコード */
    private final int errorCode;

    /** ダイアログタイトルID */
    private final int titleResId;

    /** ダイアログメッセージID（概要行） */
    private final int messageResId;

    /** ダイアログメッセージID（対処法行） */
    private final int actionResId;

    /**
     * WIFI_SETTINGS_ERROR and every P2P constant store 0 here, and Android never assigns 0 as a
     * resource ID, so a 0 link means there is no resource to load.
     */
    private final int linkResId;

    /**
     * Across all constants this holds one of three values: 0 for WIFI_SETTINGS_ERROR and the P2P
     * constants, one ID shared by the two permission-denied constants, and one ID shared by all
     * the rest.
     */
    private final int helpResId;

    /**
     * コンストラクタ
     *
     * @param errorCode エラーコード
     * @param titleResId ダイアログタイトルID
     * @param messageResId ダイアログメッセージID
     * @param actionResId ダイアログメッセージID（対処法行）
     * @param linkResId ダイアログリンクID
     * @param helpResId ヘルプID
     */
    private TransferError(int errorCode, int titleResId,
                          int messageResId, int actionResId, int linkResId, int helpResId) {
        // The constructor stores its arguments without checks, so 0 and repeated values are
        // accepted; WIFI_SETTINGS_ERROR passes 0 for all five IDs.
        this.errorCode = errorCode;
        this.titleResId = titleResId;
        this.messageResId = messageResId;
        this.actionResId = actionResId;
        this.linkResId = linkResId;
        this.helpResId = helpResId;
    }

    /**
     * ダイアログタイトルID を取得します。
     *
     * @return ID
     */
    public final int getTitleResId() {
        // Returns 0 for WIFI_SETTINGS_ERROR and the five P2P constants, so a caller that loads the
        // title must handle a 0 ID.
        return titleResId;
    }

    /**
     * ダイアログメッセージID（概要行） を取得します。
     *
     * @return ID
     */
    public final int getMessageResId() {
        // Returns 0 only for WIFI_SETTINGS_ERROR; each P2P constant has a nonzero value here even
        // though its other four IDs are 0.
        return messageResId;
    }

    /**
     * ダイアログメッセージID（対処法行） を取得します。
     *
     * @return ID
     */
    public final int getActionResId() {
        // Returns 0 for the same constants as the title ID: WIFI_SETTINGS_ERROR and the P2P
        // constants.
        return actionResId;
    }

    /**
     * リンクID を取得します。
     *
     * @return ID
     */
    public final int getLinkResId() {
        return linkResId;
    }

    /**
     * Has no Javadoc, unlike the other getters; it returns the helpResId stored by the
     * constructor, which is 0 for WIFI_SETTINGS_ERROR and the P2P constants.
     */
    public final int getHelpResId() {
        return helpResId;
    }

    /**
     * エラーコード を取得します。
     *
     * @return エラーコード
     */
    public final int getErrorCode() {
        // The code does not identify a single constant: HTTP_IO_ERROR, HTTP_SOCKET_ERROR and
        // HTTP_UNKNOWN_ERROR all return 501. Declaration order also does not follow the codes,
        // since INCOMPATIBLE_DEVICE_ERROR (303) comes after CAMERA_PERMISSION_DENIED_ERROR (304),
        // so ordinal() and values() give a different order from sorting by code.
        return errorCode;
    }

}
