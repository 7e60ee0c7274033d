package com.lanretix.android.remotesupport.webapi;

import java.io.Serializable;

/**
 * 解決リクエストで取得されたオペレータの接続先情報を保持するためのクラス.
 */
public class OperatorEndPoint implements Serializable {
	/**
	 * Keep this value when fields change so that previously serialized instances still load.
	 * Fields added or removed since then take their default values.
	 */
	private static final long serialVersionUID = 1L;
	private String mAddress;
	private int mPortNumber;
	/**
	 * False unless the relay header was exactly "true", ignoring case. Session ID is always set
	 * from the response, whichever value this has.
	 */
	private boolean mUsesRelay;
	private String mSessionId;
	
	/**
	 * コンストラクタ.
	 * @param address オペレータのアドレス.
	 * @param portNumber ポート番号.
	 * @param usesRelay リレーを使うかどうか.
	 * @param sessionId リレーのセッションID.
	 */
	public OperatorEndPoint(String address, int portNumber, boolean usesRelay, String sessionId) {
		mAddress = address;
		mPortNumber = portNumber;
		mUsesRelay = usesRelay;
		mSessionId = sessionId;
	}
	
	/**
	 * オペレータのアドレスを取得する.
	 * @return アドレス.
	 */
	public String getAddress() {
		return mAddress;
	}
	
	/**
	 * ポート番号を取得する.
	 * @return ポート番号.
	 */
	public int getPortNumber() {
		return mPortNumber;
	}
	
	/**
	 * リレーを使うかどうかを取得する.
	 * @return リレーを使う場合はtrue.
	 */
	public boolean getUsesRelay() {
		return mUsesRelay;
	}
	
	/**
	 * リレーのセッションIDを取得する.
	 * @return セッションID.
	 */
	public String getSessionId() {
		return mSessionId;
	}
}
