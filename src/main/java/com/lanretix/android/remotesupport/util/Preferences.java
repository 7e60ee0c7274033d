package com.lanretix.android.remotesupport.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import java.util.LinkedList;
import java.util.List;

/**
 * 環境設定ファイル io
 */
public class Preferences {

    /**
     * タグ
     */
    private static final String TAG = "Preferences";

    /**
     * remote server の Address キー
     */
    private static final String NAME_ADDRESS = "address";


    /**
     * remote server の port 番号キー
     */
    private static final String NAME_PORT = "port";

    /**
     * remote server にリレーサーバを経由するか否かのキー
     */
    private static final String NAME_USES_RELAY = "usesRelay";

    /**
     * remote server と session を確立するのに必要なキー
     */
    private static final String NAME_SESSION_ID = "sessionId";

    /**
     * 最後に実行した機能のキー
     */
    private static final String NAME_ACTIVE_FUNCTION = "activeFunction";

    /**
     * 遠隔操作の最終的な許可状態
     */
    private static final String NAME_ACCEPTS_REMOTE_CONTROL_PERMANENTLY = "acceptsRemoteControlPermanently";

    /**
     * 「遠隔操作の許可」が提示された時点までの操作ログ
     */
    private static final String NAME_OPERATION_LOG = "operationLog";

    /**
     * SMS UID のキー
     */
    private static final String NAME_SMSUID = "smsUid";

    /**
     * SessionState を環境設定ファイルに保存する
     * @param context Context
     * @param ss 保存する session state
     * @throws IllegalArgumentException 不正な引数を指定した場合
     *
     * @return 正常に実行できた場合は true を、できなかった場合は false を返す
     */
    public static boolean put(Context context, SessionState ss) {
        // null 議論
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }

        if (ss == null) {
            throw new IllegalArgumentException("ep must be not null.");
        }

        SharedPreferences file = getPreferences(context);
        SharedPreferences.Editor editor = file.edit();

        put(editor, ss);

        // commit writes synchronously and returns false if the write fails.
        return editor.commit();
    }

    /**
     * SessionState を環境設定ファイルから取得して保持している情報を削除する
     * @param context Context
     * @return 正常に実行できた場合は SessionState を、できなかった場合は null を返す
     */
    public static SessionState pop(Context context) {
        // null 議論
        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }

        SharedPreferences file = getPreferences(context);
        SharedPreferences.Editor editor = file.edit();
        SessionState ss = null;

        try {
            // Read failures are logged and yield null. The file is cleared either way, so stored
            // state is read at most once.
            ss = get(file);
        } catch (ClassCastException e) {
            Log.i(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            Log.i(TAG, e.toString());
        } catch (InternalError e) {
            Log.i(TAG, e.toString());
        }

        // Clearing removes every key in the file, not only the ones read above. A failed clear
        // throws InternalError.
        if (!editor.clear().commit()) {
            throw new InternalError("failed to clear SharedPreferences.");
        }

        return ss;
    }

    /**
     * context に応じた SharedPreferences を取得する
     */
    private static SharedPreferences getPreferences(Context context) {
        // All keys live in the private "sessionState" file used by put, pop and get.
        return context.getSharedPreferences("sessionState", Context.MODE_PRIVATE);
    }

    /**
     * SessionState を環境設定ファイルに保存する
     * @param editor 編集可能な環境設定
     * @param ss 保存する session state
     */
    private static void put(SharedPreferences.Editor editor, SessionState ss) {
        // active function
        editor.putInt(NAME_ACTIVE_FUNCTION, ss.getActiveFunction());

        // acceptes remote control permanently
        editor.putBoolean(NAME_ACCEPTS_REMOTE_CONTROL_PERMANENTLY, ss.getAcceptesRemoteControlPermanently());

        // operation log
        put(editor, ss.getOperationLog());

        // operator end point
        put(editor, ss.getEndPoint());

        // smsuid
        editor.putString(NAME_SMSUID, ss.getSmsUid());
    }

    /**
     * OperatorEndPointを環境設定ファイルに保存する
     * @param editor 編集可能な環境設定
     * @param ep 保存する OperatorEndPoint
     */
    private static void put(SharedPreferences.Editor editor, OperatorEndPoint ep) {
        editor.putString(NAME_ADDRESS, ep.getAddress());
        editor.putInt(NAME_PORT, ep.getPortNumber());
        editor.putBoolean(NAME_USES_RELAY, ep.getUsesRelay());
        editor.putString(NAME_SESSION_ID, ep.getSessionId());
    }

    /**
     * operation log を環境設定ファイルに保存する
     * @param editor 編集可能な環境設定
     * @param operationlog 保存する operation log
     */
    private static void put(SharedPreferences.Editor editor, List<String> operationlog) {
        // An empty list writes nothing, so any older log value already in the file is left in
        // place.
        if (operationlog.size() > 0) {
            editor.putString(NAME_OPERATION_LOG, concatenateOperationLog(operationlog));
        }
    }

    /**
     * 環境設定ファイルから SessionState を取得する
     * @param prefs 読み込む SharedPreferences
     * @return SessionState に格納されたオブジェクト
     * @throws ClassCastException 環境設定ファイルの読み込みに失敗した場合
     * @throws IllegalArgumentException 環境設定ファイルの読み込みに失敗した場合
     * @throws InternalError 環境設定ファイルから読み込んだデータが無効な場合
     */
    public static SessionState get(SharedPreferences prefs)
            throws ClassCastException, IllegalArgumentException, InternalError {
        // remote server のアドレス
        String address = prefs.getString(NAME_ADDRESS, "");

        // Missing required keys fall back to defaults that fail these checks, so an absent
        // address, port or session ID throws InternalError. A key stored with another type throws
        // ClassCastException.
        if (address.equals("")) {
            throw new InternalError(
                    String.format("%s is bad format.", NAME_ADDRESS));
        }

        // remote server の port 番号
        int port = prefs.getInt(NAME_PORT, 0);

        // Valid ports are 1 to 65535.
        if ((port <= 0) || (port >= 65536)) {
            throw new InternalError(
                    String.format("%s is bad format.", NAME_PORT));
        }

        // remote server にリレーサーバを経由するか否か
        boolean usesRelay = prefs.getBoolean(NAME_USES_RELAY, false);

        // remote server の session ID
        String sessionid = prefs.getString(NAME_SESSION_ID, "");

        // The session ID must be non-empty. The remaining keys are optional and default to
        // activeFunction 0, acceptsRemoteControlPermanently true, smsUid null and an empty log.
        if (sessionid.equals("")) {
            throw new InternalError(
                    String.format("%s is bad format.", NAME_SESSION_ID));
        }

        // 最後に実行した機能
        int activeFunction = prefs.getInt(NAME_ACTIVE_FUNCTION, 0);

        // 遠隔操作の最終的な許可状態
        boolean acceptsRemoteControlPermanently = prefs.getBoolean(
                NAME_ACCEPTS_REMOTE_CONTROL_PERMANENTLY, true);

        // operation log
        String buf = prefs.getString(NAME_OPERATION_LOG, null);

        // smsuid
        String smsuid = prefs.getString(NAME_SMSUID, null);

        // 返却値の生成
        return new SessionState(new OperatorEndPoint(address, port, usesRelay, sessionid),
                smsuid, activeFunction, acceptsRemoteControlPermanently, splitOperationLog(buf));
    }

    /**
     * operation log を連結させる
     * @param operationlog operation log
     */
    private static String concatenateOperationLog(List<String> operationlog) {
        StringBuilder sb = new StringBuilder();

        for (String log : operationlog) {
            // Entries are joined with "\n" and no trailing separator. An empty first entry adds
            // nothing, e.g. ["", "a", "b"] gives "a\nb".
            if (sb.length() > 0) {
                sb.append("\n");
            }

            sb.append(log);
        }

        return sb.toString();
    }

    /**
     * operation log を分離させる
     * @param operationlog operation log
     */
    private static List<String> splitOperationLog(String operationlog) {
        List<String> ret = new LinkedList<String>();

        if (operationlog != null) {
            // Empty pieces are dropped, and an entry that contained "\n" comes back as several
            // entries, e.g. "a\n\nb" gives ["a", "b"]. A null input gives an empty list.
            for (String log : operationlog.split("\n")) {
                if (log.length() > 0) {
                    ret.add(log);
                }
            }
        }

        return ret;
    }
}
