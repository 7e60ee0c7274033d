package com.lanretix.android.remotesupport;

/**
 * 各種リソースを参照するためのIDの集約定義
 */
public final class R {

    /**
     * 各種リソースを参照するためのIDの集約定義：色
     */
    public static final class color {

        /**
         * コンストラクタ.
         */
        private color() {
            // NOP
        }

        /** ベースとなる背景色. */
        public static int basic_blue1 = 2130837506;
        /** ボタン内のテキストの色. */
        public static int button_text_color = 2130837507;
        /** common dialog用枠色. */
        public static int common_dlg_border = 2130837510;
        /** 共通の確認ダイアログ-ボタン枠色. */
        public static int common_dlg_btn_border = 2130837511;
        /** 共通の確認ダイアログ-非活性ボタン枠色. */
        public static int common_dlg_btn_disabled_border = 2130837512;
        /** 共通の確認ダイアログ-非活性ボタングラデ終了色. */
        public static int common_dlg_btn_disabled_grad_end = 2130837513;
        /** 共通の確認ダイアログ-非活性ボタングラデ開始色. */
        public static int common_dlg_btn_disabled_grad_start = 2130837514;
        /** 共通の確認ダイアログ-ボタングラデ終了色. */
        public static int common_dlg_btn_grad_end = 2130837515;
        /** 共通の確認ダイアログ-ボタングラデ開始色. */
        public static int common_dlg_btn_grad_start = 2130837516;
        /** 共通の確認ダイアログ-ボタン押下時枠色. */
        public static int common_dlg_btn_pressed_border = 2130837517;
        /** 共通の確認ダイアログ-ボタン押下時グラデ終了色. */
        public static int common_dlg_btn_pressed_grad_end = 2130837518;
        /** 共通の確認ダイアログ-ボタン押下時グラデ開始色. */
        public static int common_dlg_btn_pressed_grad_start = 2130837519;
        /** 共通の確認ダイアログ-Titleグラデ終了色. */
        public static int common_dlg_title_grad_end = 2130837520;
        /** 共通の確認ダイアログ-Titleグラデ開始色. */
        public static int common_dlg_title_grad_start = 2130837521;
        /** 画面描画のペンの色. */
        public static int desktop_paint_pen_color = 2130837522;
        /** EULA用テキストの色. */
        public static int eula_text_color = 2130837523;
        /** ログテキストの色. */
        public static int log_text_color = 2130837524;
        /** Manifest一覧の背景色. */
        public static int manifest_list_background_color = 2130837525;
        /** Manifest一覧の項目のテキストの色. */
        public static int manifest_text_color = 2130837526;
        /** 通常テキストの色. */
        public static int normal_text_color = 2130837527;
        /** 受付番号のテキスト色. */
        public static int receipt_number_text_color = 2130837530;
        /** 受付番号を表示する領域の背景色. */
        public static int receipt_number_view_background_color = 2130837531;
        /** 透明. */
        public static int transparent = 2130837532;
    }

    /**
     * 各種リソースを参照するためのIDの集約定義：サイズ
     */
    public static final class dimen {

        /**
         * コンストラクタ.
         */
        private dimen() {
            // NOP
        }

        /** 全般的なフォントのサイズ. */
        public static int all_text_size = 2130903040;
        /** 下側背景の高さ. */
        public static int background_bottom_size = 2130903041;
        /** 上側背景の高さ. */
        public static int background_top_size = 2130903042;
        /** ボタン領域のマージン. */
        public static int button_area_margin = 2130903043;
        /** 画面で共通的に使っているボタンの高さ. */
        public static int button_height = 2130903044;
        /** 画面で共通的に使っているボタンのテキストのフォントのサイズ. */
        public static int button_text_size = 2130903045;
        /** 画面で共通的に使っているボタンの幅. */
        public static int button_width = 2130903046;
        /** Clickableのサイズ（縦幅）. */
        public static int clickable_height = 2130903047;
        /** Clickableのサイズ（横幅）. */
        public static int clickable_width = 2130903048;
        /** 共通ボタン間のマージン. */
        public static int common_button_margin = 2130903049;
        /** 共通的に使っているテキストのフォントのサイズ. */
        public static int common_text_size = 2130903050;
        /** ヘッダ下のマージン. */
        public static int common_under_header_margin = 2130903051;
        /** ロゴ領域のマージン（左と右）. */
        public static int logo_area_margin_horizontal = 2130903059;
        /** ロゴ領域のマージン（上と下）. */
        public static int logo_area_margin_vertical = 2130903060;
        /** 受付番号のテキストサイズ. */
        public static int resolve_receipt_number_text_size = 2130903076;
    }

    /**
     * 各種リソースを参照するためのIDの集約定義：グラフィック関連
     */
    public static final class drawable {

        /**
         * コンストラクタ.
         */
        private drawable() {
            // NOP
        }

        /** 下側背景. */
        public static int background_bottom = 2130968576;
        /** フローティング表示の背景. */
        public static int background_floating = 2130968577;
        /** フローティング表示の背景（Move状態）. */
        public static int background_floating_move = 2130968578;
        /** ロゴの領域の背景. */
        public static int background_logo = 2130968579;
        /** 真ん中の間の背景. */
        public static int background_middle = 2130968580;
        /** 上側背景. */
        public static int background_top = 2130968581;
        /** 吹き出し. */
        public static int ballon = 2130968582;
        /** 枠線スタイル. */
        public static int border_style = 2130968583;
        /** ボタン背景（無効）. */
        public static int button_bg_disabled = 2130968584;
        /** ボタン背景（押下）. */
        public static int button_bg_down = 2130968585;
        /** ボタン背景（通常）. */
        public static int button_bg_normal = 2130968586;
        /** ボタン背景のセレクタ. */
        public static int button_bg_selector = 2130968587;
        /** ボタン（通常）. */
        public static int button_normal = 2130968588;
        /** ボタン（押下）. */
        public static int button_normal_press = 2130968589;
        /** 共通の確認ダイアログ-背景のcenter. */
        public static int common_dlg_bg_center = 2130968590;
        /** 共通の確認ダイアログ-背景のfooter. */
        public static int common_dlg_bg_footer = 2130968591;
        /** 共通の確認ダイアログ-背景のTitle. */
        public static int common_dlg_title_grad = 2130968592;
        /** 共通ボタン. */
        public static int common_grad_btn = 2130968593;
        /** 共通テキスト. */
        public static int common_text = 2130968594;
        /** ファイル転送をキャンセルした際に表示されるマーク. */
        public static int file_receive_cancel = 2130968595;
        /** ファイル転送を完了した際に表示されるマーク. */
        public static int file_receive_complete = 2130968596;
        /** ファイルを受信した際に表示されるマーク. */
        public static int file_received = 2130968597;
        /** インフォメーション. */
        public static int ic_menu_info_details = 2130968604;
        /** アイコン. */
        public static int icon = 2130968605;
        /** アイコン. */
        public static int icon_c = 2130968606;
        /** 割り込み要求アイコン. */
        public static int icon_interrupt = 2130968607;
        /** 割り込み要求アイコン（Move状態）. */
        public static int icon_interrupt_move = 2130968608;
        /** 終了アイコン. */
        public static int icon_quit = 2130968609;
        /** 終了アイコン（Move状態）. */
        public static int icon_quit_move = 2130968610;
        /** ロゴ画像. */
        public static int logo = 2130968611;
        /** ボタン無効. */
        public static int middle_small_bt_green_disable = 2130968612;
        /** ボタン押下. */
        public static int middle_small_bt_green_down = 2130968613;
        /** ボタン状態別. */
        public static int middle_small_bt_green_stateful = 2130968614;
        /** ボタン通常. */
        public static int middle_small_bt_green_up = 2130968615;
        /** ポイント表示の画像. */
        public static int point_indicator_good = 2130968629;
        /** ポイント表示の画像. */
        public static int point_indicator_normal = 2130968630;
        /** 処理中の画像. */
        public static int progress_01 = 2130968631;
        /** 処理中の画像. */
        public static int progress_02 = 2130968632;
        /** 処理中の画像. */
        public static int progress_03 = 2130968633;
        /** 処理中の画像. */
        public static int progress_04 = 2130968634;
        /** 処理中の画像. */
        public static int progress_05 = 2130968635;
        /** 処理中の画像. */
        public static int progress_06 = 2130968636;
        /** 処理中の画像. */
        public static int progress_07 = 2130968637;
        /** 処理中の画像. */
        public static int progress_08 = 2130968638;
        /** 処理中のアニメーション. */
        public static int progress_animation = 2130968639;
        /** 矢印のカーソル. */
        public static int remote_control_cursor = 2130968640;
        /** アプリの通知アイコン（ステータスバーに表示されるアイコン）. */
        public static int statusicon = 2130968641;
        /** タイトルのイメージ画像. */
        public static int title = 2130968642;
        /** タイトルの背景画像. */
        public static int title_bg = 2130968643;
        /** 黒の壁紙. */
        public static int wallpaper_black = 2130968644;
    }

    /**
     * 各種リソースを参照するためのIDの集約定義：ID関連
     */
    public static final class id {

        /**
         * コンストラクタ.
         */
        private id() {
            // NOP
        }

        /** 吹き出しのラベル部分. */
        public static int ImageView_Lable = 2131034112;
        /** LinearLayout. */
        public static int LinearLayout = 2131034113;
        /** ログ用のTextView. */
        public static int Log = 2131034114;
        /** ScrollViewのView. */
        public static int ScrollView01 = 2131034115;
        /** アプリアイコン. */
        public static int appIcon = 2131034154;
        /** 吹き出し. */
        public static int ballon = 2131034156;
        /** 共通的に使っている電話ボタン . */
        public static int bt_call = 2131034158;
        /** 共通的に使っているはい，いいえの「いいえ」ボタン . */
        public static int bt_no = 2131034159;
        /** ボタンID （終了ボタンとして使う）. */
        public static int bt_quit = 2131034160;
        /** ボタンID （再開ボタンとして使う）. */
        public static int bt_resume = 2131034161;
        /** ボタンID （一時停止ボタンとして使う）. */
        public static int bt_suspend = 2131034162;
        /** 共通的に使っているはい，いいえの「はい」ボタン . */
        public static int bt_yes = 2131034163;
        /** 受付時間の表示部分. */
        public static int business_hours_text_view = 2131034164;
        /** 次回以降確認しないのCheckBox. */
        public static int confirmNextTimeCheckBox = 2131034166;
        /** 接続要求ボタン. */
        public static int connect = 2131034167;
        /** 矢印のカーソル. */
        public static int cursor = 2131034168;
        /** 電話する番号の部分. */
        public static int display_phone_number_text_view = 2131034170;
        /** EULAを表示するView . */
        public static int eula = 2131034172;
        /** アイコン. */
        public static int icon = 2131034175;
        /** 戻るアイコン. */
        public static int icon_back = 2131034176;
        /** 戻るアイコン（Move状態）. */
        public static int icon_back_move = 2131034177;
        /** 割り込み要求のアイコン . */
        public static int icon_interrupt = 2131034179;
        /** 割り込み要求のアイコン(Move状態) . */
        public static int icon_interrupt_move = 2131034180;
        /** 終了のアイコン . */
        public static int icon_quit = 2131034181;
        /** 終了のアイコン(Move状態) . */
        public static int icon_quit_move = 2131034182;
        /** お客さま情報の表示ボタン. */
        public static int information = 2131034184;
        /** アプリ情報のリスト. */
        public static int informationListView = 2131034185;
        /** 割り込み要求ボタン. */
        public static int interrupt = 2131034186;
        /** ルートのレイアウト. */
        public static int layout_root = 2131034188;
        /** ライセンス情報の表示のボタン.*/
        public static int licenses = 2131034189;
        /** ライセンス情報を表示するWebViewのView. */
        public static int licenses_web = 2131034190;
        /** ActionBarのメニューのインフォメーション. */
        public static int menuitem_info_details = 2131034193;
        /** Androidのパーミッション情報. */
        public static int permissionListView = 2131034198;
        /** 電話番号の部分. */
        public static int phone_number_text_view = 2131034199;
        /** プライバシーポリシーの表示ボタン.*/
        public static int privacy_policy = 2131034200;
        /** プライバシーポリシーを表示するWebViewのView. */
        public static int privacy_web = 2131034201;
        /** 処理中のアニメーション画像. */
        public static int processImageView = 2131034202;
        /** プログレスバー.*/
        public static int progress_bar = 2131034203;
        /** プログレスのテキスト.*/
        public static int progress_text = 2131034204;
        /** 受付番号. */
        public static int receiptNum = 2131034205;
        /** 受付番号のラベル部分. */
        public static int receipt_number_label = 2131034206;
        /** 再接続ボタン. */
        public static int reconnect = 2131034207;
        /** 権限付与ダイアログに表示するテキストが表示されるTextView. */
        public static int remote_control_permission_dialog_text_view = 2131034208;
        /** 遠隔サポートの画面の領域のID. */
        public static int remote_support = 2131034209;
        /** 接続予約ボタン. */
        public static int reserve = 2131034211;
        /** 受付番号表示ボタン. */
        public static int resolve = 2131034212;
        /** 受付番号表示（電話なし）ボタン . */
        public static int resolve_no_call = 2131034213;
        /** 画面IDを表示するTextView. */
        public static int screenIdTextView = 2131034216;
        /** 共通のThank you 画面. */
        public static int thankyou = 2131034232;
        /** タイトルのテキスト部分 . */
        public static int title = 2131034234;
        /** トーストのルートレイアウト. */
        public static int toast_layout_root = 2131034235;
        /** スピーカーフォンの指定 . */
        public static int uses_speakerphone = 2131034236;
        /** WebView. */
        public static int webview = 2131034242;

    }

    /**
     * 各種リソースを参照するためのIDの集約定義：整数関連
     */
    public static final class integer {

        /**
         * コンストラクタ.
         */
        private integer() {
            // NOP
        }

        /** 画面描画のアンチエイリアス. */
        public static int desktop_paint_anti_alias = 2131099648;
        /** 画面描画の線幅. */
        public static int desktop_paint_stride_width = 2131099649;
        /** 画面描画の更新インターバル（ミリ秒）. */
        public static int desktop_paint_update_interval_ms = 2131099650;
        /** 画面の向き. */
        public static int orientation = 2131099651;
        /** 通話アイドル判定の有効/無効 . */
        public static int phone_call_idle_check_enabled = 2131099652;
        /** ポイント表示のAlphaの値 . */
        public static int point_indicator_alpha = 2131099653;
        /** ポイント表示の更新インターバル（ミリ秒）. */
        public static int point_indicator_update_interval_ms = 2131099654;
        /** 受付センタが受付中かどうかの初期値. */
        public static int support_center_default_callable = 2131099656;
        /** デフォルトのスピーカー設定 . */
        public static int support_center_default_uses_speakerphone = 2131099657;
        /** 壁紙制御の有効/無効. */
        public static int wallpaper_controller_enabled = 2131099658;
    }

    /**
     * 各種リソースを参照するためのIDの集約定義：画面関係
     */
    public static final class layout {

        /**
         * コンストラクタ.
         */
        private layout() {
            // NOP
        }

        /** 画面の上部のActionバー. */
        public static int actionbar_top = 2131165184;
        /** 上側背景. */
        public static int background_top = 2131165185;
        /** 共通のダイアログのカスタムタイトル. */
        public static int common_dialog_custom_title = 2131165186;
        /** 電話確認のダイアログ . */
        public static int confirm_to_call_dialog = 2131165187;
        /** 接続画面. */
        public static int connect = 2131165188;
        /** EULAを表示する画面 . */
        public static int eula = 2131165190;
        /** ファイル転送のダイアログ. */
        public static int file_transfer_permission_dialog = 2131165191;
        /** お客様情報画面. */
        public static int information = 2131165194;
        /** お客様情報画面のリスト. */
        public static int information_list = 2131165195;
        /** 割り込み要求. */
        public static int interrupt = 2131165196;
        /** 割込み要求. */
        public static int interrupt_request = 2131165197;
        /** 割込み要求（ICS）. */
        public static int interrupt_request_ics = 2131165198;
        /** 割込み要求の吹き出し（ICS）. */
        public static int interrupt_request_ics_balloon = 2131165199;
        /** ライセンスを表示する領域. */
        public static int licenses = 2131165200;
        /** ロゴの領域. */
        public static int logo_area = 2131165201;
        /** メイン画面. */
        public static int main = 2131165202;
        /** Manifestを表示するダイアログ. */
        public static int manifest_dlg = 2131165203;
        /** Manifestのリストを表示する画面. */
        public static int manifest_list = 2131165204;
        /** ポイント表示. */
        public static int point_indicator_good = 2131165211;
        /** ポイント表示. */
        public static int point_indicator_normal = 2131165212;
        /** プライバシーポリシーを表示する画面. */
        public static int privacy_policy = 2131165213;
        /** 処理中のアニメーション. */
        public static int progress_animation = 2131165214;
        /** 受付番号を表示する部分. */
        public static int receipt_number = 2131165215;
        /** 受付番号ラベル部分. */
        public static int receipt_number_labels = 2131165216;
        /** 再接続画面. */
        public static int reconnect = 2131165217;
        /** 矢印のカーソル. */
        public static int remote_control_cursor = 2131165218;
        /** 遠隔操作の権限付与ダイアログ. */
        public static int remote_control_permission_dialog = 2131165219;
        /** 遠隔サポート画面のレイアウト. */
        public static int remote_support = 2131165220;
        /** 予約を行う画面のレイアウト. */
        public static int reserve = 2131165221;
        /** 受付番号の表示を行うレイアウト. */
        public static int resolve = 2131165222;
        /** 受付番号の表示（電話なし）.*/
        public static int resolve_no_call = 2131165223;
        /** ステータスバーに表示するプログレスバー. */
        public static int status_bar_ongoing_event_progress_bar = 2131165224;
        /** 終了時のThank you画面. */
        public static int thankyou = 2131165225;

    }

    /**
     * 各種リソースを参照するためのIDの集約定義：メニュー関係
     */
    public static final class menu {

        /**
         * コンストラクタ.
         */
        private menu() {
            // NOP
        }

        /** メニュー. */
        public static int menu_list = 2131230720;
    }

    /**
     * 各種リソースを参照するためのIDの集約定義：ミップマップ関係
     */
    public static final class mipmap {

        /**
         * コンストラクタ.
         */
        private mipmap() {
            // NOP
        }

        public static int adaptive_icon_background = 2131296256;
        public static int adaptive_icon_foreground = 2131296257;
        public static int icon = 2131296258;
        public static int icon_c = 2131296259;

    }

    /**
     * 各種リソースを参照するためのIDの集約定義：他の設定ファイル関係
     */
    public static final class raw {

        /**
         * コンストラクタ.
         */
        private raw() {
            // NOP
        }
        /** 生リソース（portable）. */
        public static int portable = 2131361792;
        /** 生リソース（root）. */
        public static int root = 2131361793;
    }

    /**
     * コンストラクタ.
     */
    private R() {
        // NOP
    }

    /**
     * 各種リソースを参照するためのIDの集約定義：文字列関係
     */
    public static final class string {

        /**
         * コンストラクタ.
         */
        private string() {
            // NOP
        }

        /** 受け付けるボタン. */
        public static int accept = 2131427328;
        /** アプリ名. */
        public static int app_label = 2131427330;
        /** アプリのタイトル名. */
        public static int app_name = 2131427331;
        /** 電話ボタン. */
        public static int call = 2131427332;
        /** キャンセルボタン. */
        public static int cancel = 2131427340;
        /** cannot call. */
        public static int cannot_call = 2131427341;
        /** command not permitted. */
        public static int command_not_permitted = 2131427342;
        /** command result timeout. */
        public static int command_result_timeout = 2131427343;
        /** オープンソースのライセンスの表示. */
        public static int comment_licenses = 2131427344;
        /** プライバシーポリシーの説明文. */
        public static int comment_privacy_policy = 2131427345;
        /** Terms of Service. */
        public static int comment_terms_of_service = 2131427346;
        /** 確認ボタン. */
        public static int confirm = 2131427347;
        /** 中断するかどうかの確認. */
        public static int confirm_to_abort = 2131427348;
        /** Call? */
        public static int confirm_to_call = 2131427349;
        /** Confirm to file_transfer busy. */
        public static int confirm_to_file_transfer_busy = 2131427350;
        /** Confirm to file_transfer complete. */
        public static int confirm_to_file_transfer_complete = 2131427351;
        /** Confirm to file_transfer desc. */
        public static int confirm_to_file_transfer_desc = 2131427352;
        /** Confirm to file_transfer error. */
        public static int confirm_to_file_transfer_error = 2131427353;
        /** Confirm to file_transfer media removed error. */
        public static int confirm_to_file_transfer_media_removed_error = 2131427354;
        /** Confirm to file_transfer media shared error. */
        public static int confirm_to_file_transfer_media_shared_error = 2131427355;
        /** Confirm to file_transfer media unmounted error. */
        public static int confirm_to_file_transfer_media_unmounted_error = 2131427356;
        /** Confirm to file_transfer no space exeternal error. */
        public static int confirm_to_file_transfer_no_space_exeternal_error = 2131427357;
        /** Confirm to file_transfer no space internal error. */
        public static int confirm_to_file_transfer_no_space_internal_error = 2131427358;
        /** Confirm to file_transfer title. */
        public static int confirm_to_file_transfer_title = 2131427359;
        /** 「タイトル」接続. */
        public static int connect_title = 2131427360;
        /** データ接続がない場合のメッセージ. */
        public static int data_connection_not_available_message = 2131427361;
        /** データ接続がない場合のタイトル. */
        public static int data_connection_not_available_title = 2131427362;
        /** Decline 拒絶. */
        public static int decline = 2131427363;
        /** エラーコード 01_030_02. */
        public static int error_code_01_030_02 = 2131427364;
        /** エラーコード 01_030_03. */
        public static int error_code_01_030_03 = 2131427365;
        /** エラーコード 01_030_04. */
        public static int error_code_01_030_04 = 2131427366;
        /** エラー説明 01_030_02. */
        public static int error_desc_01_030_02 = 2131427367;
        /** エラー説明 01_030_03. */
        public static int error_desc_01_030_03 = 2131427368;
        /** エラー説明 01_030_04. */
        public static int error_desc_01_030_04 = 2131427369;
        /** exiting.
         * 終了中です */
        public static int exiting = 2131427370;
        /** 失敗時のダイアログのメッセージ. */
        public static int failure_message = 2131427371;
        /** 失敗時のダイアログのタイトル. */
        public static int failure_title = 2131427372;
        /** fatal error. */
        public static int fatal_error = 2131427373;
        /** finish. */
        public static int finish = 2131427374;
        /** インターネット接続がないダイアログのメッセージ. */
        public static int internet_connection_not_available_message = 2131427375;
        /** インターネット接続がないダイアログのタイトル. */
        public static int internet_connection_not_available_title = 2131427376;
        /** オーバーレイ権限無し. */
        public static int internet_window_overlay_permission_not_available_message = 2131427377;
        /** オーバーレイ権限無しタイトル. */
        public static int internet_window_overlay_permission_not_available_title = 2131427378;
        /** 割り込み要求時の一時停止ポップアップのテキスト. */
        public static int interrupt_request_pause_popup_text = 2131427379;
        /** 割り込み要求時の終了ポップアップのテキスト. */
        public static int interrupt_request_quit_popup_text = 2131427380;
        /** 「タイトル」割り込み. */
        public static int interrupt_title = 2131427381;
        /** 割込み中. */
        public static int interrupting = 2131427382;
        /** mediaprojectionstopped message. */
        public static int mediaprojection_stopped_message = 2131427383;
        /** mediaprojectionstopped タイトル. */
        public static int mediaprojection_stopped_title = 2131427384;
        /** メニューにある_お客様情報_. */
        public static int menu_information = 2131427385;
        /** Manifestのダイアログのメッセージ部分. */
        public static int msg_manifest_dialog = 2131427386;
        /** NO ボタン. */
        public static int no = 2131427387;
        /** notification channel disable メッセージ. */
        public static int notification_channel_disable_message = 2131427388;
        /** notification channel disable タイトル. */
        public static int notification_channel_disable_title = 2131427389;
        /** NotificationChannelID. */
        public static int notify_channel_id = 2131427390;
        /** Title: Notification Channel Name. */
        public static int notify_channel_name = 2131427391;
        /** 通知バーの表示「コマンド実行終了」. */
        public static int notify_comannd_finished = 2131427392;
        /** 通知バーの表示「コマンド実行開始」. */
        public static int notify_command_started = 2131427393;
        /** 通知バーの表示「接続失敗」. */
        public static int notify_connect_failed = 2131427394;
        /** 通知バーの表示「接続」. */
        public static int notify_connected = 2131427395;
        /** 通知バーの表示「接続中」. */
        public static int notify_connecting = 2131427396;
        /** 通知バーの表示「画面描画開始」. */
        public static int notify_desktop_paint_started = 2131427397;
        /** 通知バーの表示「画面描画終了」. */
        public static int notify_desktop_paint_stopped = 2131427398;
        /** 通知バーの表示「切断」. */
        public static int notify_disconnected = 2131427399;
        /** 通知バーの表示「ファイル転送キャンセル」. */
        public static int notify_file_transfer_canceled = 2131427400;
        /** notify file_transfer started. */
        public static int notify_file_transfer_started = 2131427401;
        /** 通知バーの表示「ファイル転送終了」. */
        public static int notify_file_transfer_stopped = 2131427402;
        /** 終了しました. */
        public static int notify_finished = 2131427403;
        /** ファイル転送の通知のID. */
        public static int notify_id_file_transfer = 2131427404;
        /** 割り込み要求. */
        public static int notify_interrupt = 2131427405;
        /** 「ポイント表示」開始. */
        public static int notify_point_indicator_started = 2131427406;
        /** 「ポイント表示」終了. */
        public static int notify_point_indicator_stopped = 2131427407;
        /** 通知の_リブートを許可しました_. */
        public static int notify_reboot_control_accepted = 2131427408;
        /** 通知の_リブートを拒否しました_. */
        public static int notify_reboot_control_declined = 2131427409;
        /** notify reboot requested. */
        public static int notify_reboot_requested = 2131427410;
        /** 通知の「再接続失敗」. */
        public static int notify_reconnect_failed = 2131427411;
        /** 通知の「再接続」. */
        public static int notify_reconnected = 2131427412;
        /** notify reconnecting. */
        public static int notify_reconnecting = 2131427413;
        /** 通知の_リモートを許可しました_. */
        public static int notify_remote_control_accepted = 2131427414;
        /** 通知の「リモート取消し」. */
        public static int notify_remote_control_canceled = 2131427415;
        /** 通知の_リモートを拒否しました_. */
        public static int notify_remote_control_declined = 2131427416;
        /** 通知バーの表示「リモート終了」. */
        public static int notify_remote_control_finished = 2131427417;
        /** notify remote control requested. */
        public static int notify_remote_control_requested = 2131427418;
        /** notify_shortcut_executed. */
        public static int notify_shortcut_executed = 2131427419;
        /** Notification State Command. */
        public static int notify_state_command = 2131427420;
        /** Notification State Desktop Paint. */
        public static int notify_state_desktop_paint = 2131427421;
        /** Notification State None. */
        public static int notify_state_none = 2131427422;
        /** Notification State Point Indicator. */
        public static int notify_state_point_indicator = 2131427423;
        /** Notification State Remote Control. */
        public static int notify_state_remote_control = 2131427424;
        /** notify:URLを受信しました. */
        public static int notify_url_received = 2131427425;
        /** OK ボタン. */
        public static int ok = 2131427426;
        /** OMA-DM URLスキーム. */
        public static int omadm_urlscheme = 2131427427;
        /** OMA-DM URLスキーム（パラメータ mode）. */
        public static int omadm_urlscheme_mode = 2131427428;
        /** OMA-DM URLスキーム（パラメータ mode の値 showeula）. */
        public static int omadm_urlscheme_mode_showeula = 2131427429;
        /** OMA-DM URLスキーム（パラメータ mode の値 skipeula）. */
        public static int omadm_urlscheme_mode_skipeula = 2131427430;
        /** OMA-DM URLスキーム（パラメータ uid）. */
        public static int omadm_urlscheme_uid = 2131427431;
        /** postnotification disable メッセージ. */
        public static int post_notifications_disable_message = 2131427432;
        /** postnotification disable タイトル. */
        public static int post_notifications_disable_title = 2131427433;
        /** リブート要求ダイアログの説明. */
        public static int reboot_permission_dialog_desc = 2131427434;
        /** リブート要求ダイアログのタイトル. */
        public static int reboot_permission_dialog_title = 2131427435;
        /** 「タイトル」再接続. */
        public static int reconnect_title = 2131427436;
        /** 次回以降確認しないかどうかの表示. */
        public static int remote_control_permission_dialog_confirm_next = 2131427437;
        /** remote control permission dialog desc. */
        public static int remote_control_permission_dialog_desc = 2131427438;
        /** remote control permission dialog title. */
        public static int remote_control_permission_dialog_title = 2131427439;
        /** 「タイトル」リモート. */
        public static int remote_title = 2131427440;
        /** 「タイトル」接続予約. */
        public static int reserve_title = 2131427441;
        /** 「タイトル」受付番号表示（電話なし）. */
        public static int resolve_no_call_title = 2131427442;
        /** 受付番号表示（電話なし）の警告. */
        public static int resolve_no_call_warning = 2131427443;
        /** 受付番号のラベル. */
        public static int resolve_receipt_number_label = 2131427444;
        /** 受付番号のラベル（タイムアウト時）. */
        public static int resolve_receipt_number_label_timeout = 2131427445;
        /** 受付番号を括る左側の括弧. */
        public static int resolve_receipt_number_left_brace = 2131427446;
        /** 受付番号のモック. */
        public static int resolve_receipt_number_mock = 2131427447;
        /** 受付番号を括る右側の括弧. */
        public static int resolve_receipt_number_right_brace = 2131427448;
        /** 受付センタ稼働時間のデフォルト値. */
        public static int resolve_support_center_business_hours_default = 2131427449;
        /** 受付センタ稼働時間のフォーマット. */
        public static int resolve_support_center_business_hours_format = 2131427450;
        /** 受付センタ稼働時間のモック値. */
        public static int resolve_support_center_business_hours_mock = 2131427451;
        /** 受付センタ電話番号のフォーマット. */
        public static int resolve_support_center_phone_number_format = 2131427452;
        /** 受付センタ電話番号のモック値. */
        public static int resolve_support_center_phone_number_mock = 2131427453;
        /** 「タイトル」受付番号表示. */
        public static int resolve_title = 2131427454;
        /** リジューム. */
        public static int resume = 2131427455;
        /** リトライ. */
        public static int retry = 2131427456;
        /** [ScreenID]接続. */
        public static int screen_id_connect = 2131427457;
        /** デフォルト. */
        public static int screen_id_default = 2131427458;
        /** [ScreenID]利用許諾. */
        public static int screen_id_eula = 2131427459;
        /** [ScreenID]お客様情報. */
        public static int screen_id_information = 2131427460;
        /** [ScreenID]割込. */
        public static int screen_id_interrupt = 2131427461;
        /** [ScreenID]オープンソースライセンス. */
        public static int screen_id_licenses = 2131427462;
        /** [ScreenID]メイン. */
        public static int screen_id_main = 2131427463;
        /** [ScreenID]プライバシーポリシー. */
        public static int screen_id_privacy = 2131427464;
        /** [ScreenID]再接続. */
        public static int screen_id_reconnect = 2131427465;
        /** [ScreenID]遠隔サポート. */
        public static int screen_id_remote_support = 2131427466;
        /** [ScreenID]接続予約. */
        public static int screen_id_reserve = 2131427467;
        /** [ScreenID]受付センタ連絡先. */
        public static int screen_id_resolve = 2131427468;
        /** [ScreenID] Thank you 画面. */
        public static int screen_id_thankyou = 2131427469;
        /** 送信する. */
        public static int send = 2131427470;
        /** サポート開始に失敗した場合にユーザに表示するメッセージ. */
        public static int smssupport_start_failed_message = 2131427471;
        /** 受付センタのデフォルトの電話番号. */
        public static int support_center_default_phone_number = 2131427473;
        /** support log caption. */
        public static int support_log_caption = 2131427474;
        /** SysInfoの文字列（battery の状態）. */
        public static int sysinfo_battery_state_charging = 2131427475;
        /** SysInfoの文字列（battery の状態）. */
        public static int sysinfo_battery_state_discharging = 2131427476;
        /** SysInfoの文字列（battery の状態）. */
        public static int sysinfo_battery_state_full = 2131427477;
        /** SysInfoの文字列（battery の状態）. */
        public static int sysinfo_battery_state_not_charging = 2131427478;
        /** SysInfoの文字列（battery の状態）. */
        public static int sysinfo_battery_state_unknown = 2131427479;
        /** SysInfoの文字列（key）. */
        public static int sysinfo_key_app = 2131427480;
        /** SysInfoの文字列. */
        public static int sysinfo_key_app_default_browser = 2131427481;
        /** SysInfoの文字列. */
        public static int sysinfo_key_app_default_mail = 2131427482;
        /** SysInfoの文字列. */
        public static int sysinfo_key_cpu = 2131427483;
        /** SysInfoの文字列. */
        public static int sysinfo_key_cpu_clock_freq = 2131427484;
        /** SysInfoの文字列. */
        public static int sysinfo_key_cpu_processor = 2131427485;
        /** SysInfoの文字列. */
        public static int sysinfo_key_device = 2131427486;
        /** SysInfoの文字列. */
        public static int sysinfo_key_device_battery_status = 2131427487;
        /** SysInfoの文字列. */
        public static int sysinfo_key_device_battery_voltage = 2131427488;
        /** SysInfoの文字列. */
        public static int sysinfo_key_device_root_device = 2131427489;
        /** SysInfoの文字列. */
        public static int sysinfo_key_device_wifi_mac_addr = 2131427490;
        /** SysInfoの文字列. */
        public static int sysinfo_key_hard = 2131427491;
        /** SysInfoの文字列. */
        public static int sysinfo_key_hard_board = 2131427492;
        /** SysInfoの文字列. */
        public static int sysinfo_key_hard_model = 2131427493;
        /** SysInfoの文字列. */
        public static int sysinfo_key_hard_model_name = 2131427494;
        /** SysInfoの文字列. */
        public static int sysinfo_key_mem = 2131427495;
        /** SysInfoの文字列. */
        public static int sysinfo_key_mem_internal = 2131427496;
        /** SysInfoの文字列. */
        public static int sysinfo_key_mem_sdcard = 2131427497;
        /** SysInfoの文字列. */
        public static int sysinfo_key_mobile_connectivity = 2131427498;
        /** SysInfoの文字列. */
        public static int sysinfo_key_mobile_installed_application = 2131427499;
        /** SysInfoの文字列. */
        public static int sysinfo_key_mobile_running_application = 2131427500;
        /** SysInfoの文字列. */
        public static int sysinfo_key_os = 2131427501;
        /** SysInfoの文字列. */
        public static int sysinfo_key_os_baseband_ver = 2131427502;
        /** SysInfoの文字列. */
        public static int sysinfo_key_os_baseband_ver_unknown = 2131427503;
        /** SysInfoの文字列. */
        public static int sysinfo_key_os_build_number = 2131427504;
        /** SysInfoの文字列. */
        public static int sysinfo_key_os_firm_ver = 2131427505;
        /** SysInfoの文字列. */
        public static int sysinfo_key_os_kernel_ver = 2131427506;
        /** SysInfoの文字列. */
        public static int sysinfo_key_os_name = 2131427507;
        /** SysInfoの文字列（あるのかないかのメッセージ）. */
        public static int sysinfo_root_file_exists = 2131427508;
        /** SysInfoの文字列（あるのかないかのメッセージ）. */
        public static int sysinfo_root_file_not_exists = 2131427509;
        /** 「タイトル」Thankyou. */
        public static int thankyou_title = 2131427510;
        /** タイマーの説明のフォーマット. */
        public static int timer_description_format = 2131427511;
        /** オープンソースライセンスを表示する画面のタイトル . */
        public static int title_licenses = 2131427512;
        /** Manifestのダイアログのタイトル. */
        public static int title_manifest_dialog = 2131427513;
        /** プライバシーポリシーの表示のタイトル. */
        public static int title_privacy_policy = 2131427514;
        /** Terms of Service. */
        public static int title_terms_of_service = 2131427515;
        /** 「バージョン情報」. */
        public static int title_version = 2131427516;
        /** ヘルプのURL. */
        public static int url_help = 2131427517;
        /** 利用規約のURL. */
        public static int url_terms_of_service = 2131427518;
        /** スピーカーフォン. */
        public static int uses_speakerphone = 2131427519;
        /** EULA URL. */
        public static int webapi_eula_url = 2131427520;
        /** Web API ホスト名. */
        public static int webapi_hostname = 2131427521;
        /** Web APIサービス企業識別子. */
        public static int webapi_service_company_code = 2131427522;
        /** Web API サービス識別子. */
        public static int webapi_service_id = 2131427523;
        /** はい（YES）ボタン. */
        public static int yes = 2131427524;
    }

    /**
     * 各種リソースを参照するためのIDの集約定義：スタイル関係
     */
    public static final class style {

        /**
         * コンストラクタ.
         */
        private style() {
            // NOP
        }

        /** 画面で利用しているアクションバーのスタイルを定義. */
        public static int CustomActionBar = 2131492866;
        /** カスタムスタイル. */
        public static int Custom = 2131492865;
        /** AlertDialog用のテーマ. */
        public static int AlertDialogStyle = 2131492864;
        /** カスタムダイアログのテーマ . */
        public static int MyDialogTheme = 2131492867;
        /** アプリのスタイル. */
        public static int MyTheme = 2131492868;
        /** 一時停止ダイアログのタイトル. */
        public static int PauseDialogTitle = 2131492869;
        /** テキストのスタイル. */
        public static int TextStyle = 2131492875;
        /** 共通的に使っているボタンのスタイルを定義. */
        public static int common_button = 2131492878;
        /** 共通のテキスト用. */
        public static int common_text = 2131492879;
        /** ラップレイアウトのスタイル. */
        public static int wrap_layout = 2131492880;
    }

}
