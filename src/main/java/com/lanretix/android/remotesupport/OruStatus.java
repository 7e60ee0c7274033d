package com.lanretix.android.remotesupport;

/**
 * シーケンスの各状態を示す静的情報を管理するクラス.
 */
public class OruStatus {

    /** 初期化前状態. */
    public static final int INITALIZED = 0;

    /** 宛先(DNS)を名前解決. */
    public static final int DNS_RESOLVE = 100;
    /** 宛先( DNS) の名前解決成功. */
    public static final int DNS_RESOLVE_OK = 101;
    /** 宛先( DNS) の名前解決失敗. */
    public static final int DNS_RESOLVE_NG = 102;

    /** ソケット作成. */
    public static final int SOCK_CREATE = 200;
    /** ソケット作成成功. */
    public static final int SOCK_CREATE_OK = 201;
    /** ソケット作成失敗. */
    public static final int SOCK_CREATE_NG = 202;

    /** TCP 接続. */
    public static final int TCP_CONNECT = 300;
    /** TCP 接続中.*/
    public static final int TCP_CONNECT_WAIT = 310;
    /** TCP 接続成功. */
    public static final int TCP_CONNECT_OK = 311;
    /** TCP 接続失敗. */
    public static final int TCP_CONNECT_NG = 312;

    /** HttpProxy 経由で「リクエストを送信」. */
    public static final int PROXY_REQUEST_SEND = 400;
    /** HttpProxy 経由で「リクエストを送信」成功. */
    public static final int PROXY_REQUEST_SEND_OK = 401;
    /** HttpProxy 経由で「リクエストを送信」失敗. */
    public static final int PROXY_REQUEST_SEND_NG = 402;

    /** HttpProxy 経由で「ステータス(1 行目）読み込み」. */
    public static final int PROXY_FIRST_LINE_READ = 410;
    /** HttpProxy 経由で「ステータス(1 行目）読み込み」成功. */
    public static final int PROXY_FIRST_LINE_READ_OK = 411;
    /** HttpProxy 経由で「ステータス(1 行目）読み込み」失敗. */
    public static final int PROXY_FIRST_LINE_READ_NG = 412;

    /** HttpProxy 経由で「ステータス(ヘッダ）読み込み」. */
    public static final int PROXY_HEADER_READ = 420;
    /** HttpProxy 経由で「ステータス(ヘッダ）読み込み」成功. */
    public static final int PROXY_HEADER_READ_OK = 421;
    /** HttpProxy 経由で「ステータス(ヘッダ）読み込み」失敗. */
    public static final int PROXY_HEADER_READ_NG = 422;

    /** SSL 接続. */
    public static final int SSL_CONNECT = 500;
    /** SSL 接続 OK. */
    public static final int SSL_CONNECT_OK = 501;
    /** SSL 接続 失敗. */
    public static final int SSL_CONNECT_NG = 502;
    /** SSL 接続 待ち状態. */
    public static final int SSL_CONNECT_WAIT = 503;

    /** SSL 証明書検証. */
    public static final int SSL_VERIFY = 510;

    /** SSL 証明書検証 OK. */
    public static final int SSL_VERIFY_OK = 511;

    /** SSL 証明書検証 失敗. */
    public static final int SSL_VERIFY_NG = 512;

    /** 中継サーバのセットアップ. */
    public static final int RELAY_SETUP = 600;

    /** 中継サーバのセットアップ OK. */
    public static final int RELAY_SETUP_OK = 601;

    /** 中継サーバのセットアップ 失敗. */
    public static final int RELAY_SETUP_NG = 602;

    /** 中継サーバに「リクエスト送信」. */
    public static final int RELAY_REQUEST_SEND = 610;
    /** 中継サーバに「リクエスト送信」 OK. */
    public static final int RELAY_REQUEST_SEND_OK = 611;
    /** 中継サーバに「リクエスト送信」 失敗. */
    public static final int RELAY_REQUEST_SEND_NG = 612;

    /** 中継サーバから「レスポンス受信」. */
    public static final int RELAY_RESPONSE_READ = 620;
    /** 中継サーバから「レスポンス受信」 OK. */
    public static final int RELAY_RESPONSE_READ_OK = 621;
    /** 中継サーバから「レスポンス受信」 失敗. */
    public static final int RELAY_RESPONSE_READ_NG = 622;

    /** Negotiation のセットアップ状態. */
    public static final int NEGO_SETUP =     700;

    /** Negotiation のサーバに対して「通信開始 要求」送信*/
    public static final int NEGO_SEND =    710;
    /** Negotiation のサーバに対して「通信開始 要求」送信 OK*/
    public static final int NEGO_SEND_OK =    711;
    /** Negotiation のサーバに対して「通信開始 要求」送信 ng*/
    public static final int NEGO_SEND_NG =    712;

    /** Negotiation のサーバからの応答受信*/
    public static final int NEGO_RECV =    720;
    /** Negotiation のサーバからの応答受信 OK*/
    public static final int NEGO_RECV_OK =    721;
    /** Negotiation のサーバからの応答受信 ng*/
    public static final int NEGO_RECV_NG =    722;

    /** Full Duplex 接続状態*/
    public static final int FULL_DUPLEX_SETUP =    800;

    /** Full Duplex */
    public static final int FULL_DUPLEX =    810;
    /** Full Duplex 接続OK*/
    public static final int FULL_DUPLEX_OK =    811;
    /** Full Duplex 接続NG*/
    public static final int FULL_DUPLEX_NG =    812;

    /**
     * 再構築リトライ対象状態かどうかを判断.
     * @param state int   ステータス（処理機能単位でまとめた状態表現）
     * @return boolean true:リトライ対象, false:リトライ対象外
     */
    public static boolean shouldRetry(int state)
    {
        // Starts false, so any state not matched by a case means no retry.
        boolean result = false;

        // Retry is decided only by this explicit case list, not by the last digit of the code.
        // SOCK_CREATE_NG (202) and RELAY_SETUP_NG (602) also end in 2, yet they fall to default
        // and return false. A new failure state is retried only once it is added as a case here.
        switch(state) {

        // SOCK_CREATE の失敗はリトライ対象外

        // DNS 名前解決
        case DNS_RESOLVE_NG:

            // TCP 接続
        case TCP_CONNECT_NG:

            // HTTPProxy リクエストライン送信
        case PROXY_REQUEST_SEND_NG:

            // HTTPProxy リクエストライン読み込み
        case PROXY_FIRST_LINE_READ_NG:

            // HTTPProxy Header読み込み
        case PROXY_HEADER_READ_NG:

            // SSL接続(SSLHandshake)
        case SSL_CONNECT_NG:

            // SSL接続(証明書チェックＮＧ)
        case SSL_VERIFY_NG:

            // RELAY_REQUEST_SEND
        case RELAY_REQUEST_SEND_NG:

            // RELAY_RESPONSE_READ
        case RELAY_RESPONSE_READ_NG:

            // NEGO_SEND_NG
        case NEGO_SEND_NG:

            // NEGO_RECV_NG
        case NEGO_RECV_NG:

            // FULL_DUPLEX_NG
        case FULL_DUPLEX_NG:

            // Every listed case falls through to this one assignment, so this method gives all
            // listed failures the same answer whatever their stage.
            result = true;

            break;

        default:

            // In-progress, wait and OK states (e.g. TCP_CONNECT_WAIT 310, SSL_CONNECT_OK 501) land
            // here, as do INITALIZED and any unknown value, including negatives.
            result = false;
            break;

        }

        // The result depends only on the argument. No field is read or changed, so calls from any
        // thread give the same answer.
        return result;
    }

}
