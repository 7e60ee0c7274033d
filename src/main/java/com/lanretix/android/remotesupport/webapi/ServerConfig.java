package com.lanretix.android.remotesupport.webapi;

import java.util.Arrays;

/**
 * リモートサポートの予約、解決、キャンセルAPIにアクセスするための設定値.
 */
public class ServerConfig {
	private final String mHostName;
	private final String mServiceId;
	private final String mCompanyCode;
	
	// binarySearchで検索するため昇順で並べること.
	private final String[] denyWords = {"a", "agent", "dist", "error", "help", "login", "logout", "manual", "rpc", "setup"};

	/**
	 * コンストラクタ
	 * @param hostName 接続先のホスト名.
	 * @param serviceId サービスID.
	 * @param companyCode 会社コード.
	 * @throws IllegalArgumentException 会社コードが無効なフォーマットの場合にスローされる.
	 */
	public ServerConfig(String hostName, String serviceId, String companyCode) {
		if (!checkCompanyCode(companyCode)) {
			throw new IllegalArgumentException(String.format("%s is not available code.", companyCode));
		}
		mHostName = hostName;
		mServiceId = serviceId;
		mCompanyCode = companyCode;
	}
	
	/**
	 * 接続先のホスト名を取得する.
	 * @return ホスト名.
	 */
	public String getHostName() {
		return mHostName;
	}
	
	/**
	 * サービスIDを取得する.
	 * @return サービスID.
	 */
	public String getServiceId() {
		return mServiceId;
	}
	
	/**
	 * 会社コードを取得する.
	 * @return 会社コード.
	 */
	public String getCompanyCode() {
		return mCompanyCode;
	}
	
	/**
	 * 会社コードが有効かどうかチェックする.
	 * @param code 会社コード.
	 * @return 有効な場合はtrue.
	 */
	private boolean checkCompanyCode(String code) {
		// matches() checks the whole string: a letter followed by 3 to 19 letters, digits, "_" or
		// "-", so 4 to 20 characters in total. "ab_1" passes; "abc" and "1abc" fail. A null code
		// throws NullPointerException here.
		if (!code.matches("[a-zA-Z][0-9a-zA-Z_-]{3,19}")) {
			return false;
		}
		// The comparison is exact and case-sensitive, so "login" is rejected but "Login" passes.
		return (Arrays.binarySearch(denyWords, code) < 0);
	}
}
