/*
 * Builds and sends POST requests for the remote-support reserve, resolve, cancel and
 * SMS-support-start endpoints, and turns the responses into results. A caller first gets a Request
 * from one of the create methods, which add the protocol-version header and, depending on the
 * endpoint, the company code, user id, cookie or SMS uid. The caller then passes that Request to
 * the matching send method. Each send method runs it through execute against the HTTPS host fixed
 * in the constructor, checks the status code and reads response headers into a ReserveResult or
 * OperatorEndPoint. The OrNull/OrFalse variants wrap those calls, log failures and return null or
 * false, but rethrow selected HTTP 400 error codes.
 */
package com.lanretix.android.remotesupport.webapi;

import android.util.Log;

import com.lanretix.android.remotesupport.ReserveResult;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * リモートサポートの予約、解決、キャンセル、SMSサポート開始APIにアクセスするためのクライアントクラス.
 */
public class Client {
	
	/**
	 * Together with PORT, fixes every call to HTTPS on port 443 whatever host name the config
	 * gives.
	 */
	private static final String SCHEME = "https";	// 使用スキーマ.
	private static final int PORT = 443;			// ポート番号.
	
	private final String URI_RESERVE = "/client/reserve";							// 予約リクエストに使用するURI.
	private final String URI_RESOLVE = "/client/resolve";							// 解決リクエストに使用するURI.
	private final String URI_CANCEL = "/client/cancel";								// キャンセルリクエストに使用するURI.
	private final String URI_SMSSUPPORT_START = "/client/sms_support/start";		// SMSサポート開始リクエストに使用するURI.
	
	private final static String DEFAULT_CHARSET = "UTF-8";		// 文字エンコード.

	// エラーコード.
	private final static int ERROR_SUPPORT_REQUEST_FIND = 3000;				// 解決リクエスト 存在しないサポートリクエスト.
	/**
	 * Appears only in a log message in resolveOrNull; no branch compares a response code against
	 * it.
	 */
	private final static int ERROR_OPERATOR_READY = 3100;					// 解決リクエスト オペレータ対応不可.
	private final static int ERROR_SUPPORT_REQUEST_OTHER_SERVICE = 3002;	// SMSサポート開始リクエスト 他サービスのサポートリクエスト発生中エラー.
	private final static int ERROR_SMS_SUPPORT_FIND = 3900;					// SMSサポート開始リクエスト エラー.
	
	// プロトコルバージョン.
	private static final String PROTOCOL_VER = "1.5.0.0";
	
	/**
	 * These three fields are set once in the constructor and shared by every request this instance
	 * builds or sends.
	 */
	private final ServerConfig mConfig;
	private final String mUserId;
	private final HttpHost mHost;
	
	private static final String TAG = "Client";
	
	/**
	 * コンストラクタ.
	 * @param config ホスト情報.
	 * @param userId ユーザーID.
	 * @throws IllegalArgumentException configがnullの場合にスローされる.
	 */
	public Client(ServerConfig config, String userId) {
		if (config == null) {
			throw new IllegalArgumentException("config is null.");
		}
		
		mConfig = config;
		// Request URIs hold only a path, so this HttpHost decides the scheme, host and port for
		// every execute call.
		mHost = new HttpHost(config.getHostName(), Client.PORT, Client.SCHEME);
		mUserId = userId;
		
		// The four built requests are not stored; the calls only construct objects and keep no
		// state.
		createRequest(URI_RESERVE);
		createRequest(URI_RESOLVE);
		createRequest(URI_CANCEL);
		createRequest(URI_SMSSUPPORT_START);
	}
	
	/**
	 * 予約リクエストを生成する
	 * @return 予約リクエストデータ.
	 */
	public Request createReserveRequest() {
		// Reserve is the only request created without a cookie; it sends the company code and user
		// id instead.
		return createRequestForReserve(URI_RESERVE);
	}
	
	/**
	 * 解決リクエストを生成する
	 * @param cookie object型でないそのままの形.
	 * @return 解決リクエストデータ.
	 */
	public Request createResolveRequest(String cookie) throws IllegalArgumentException {
		// The cookie string is sent verbatim as the Cookie header value, typically the Set-Cookie
		// value returned by reserve.
		return createRequestWithCookie(URI_RESOLVE, cookie);
	}

	
	/**
	 * SMSサポート開始リクエストを生成する
	 * @param smsuid X-Optimal-Remote-Sms-Support-Uidヘッダに設定する値.
	 * @return SMSサポート開始リクエストデータ
	 */
	public Request createSMSSupportStartRequest(String smsuid) throws IllegalArgumentException {
		return createRequestForSmsSupportStart(URI_SMSSUPPORT_START, smsuid);
	}
	
	
	/**
	 * キャンセルリクエストを生成する
	 * @param cookie object型でないそのままの形.
	 * @return キャンセルリクエストデータ.
	 */
	public Request createCancelRequest(String cookie) throws IllegalArgumentException {
		return createRequestWithCookie(URI_CANCEL, cookie);
	}
	
	/**
	 * 予約リクエストを発行する.
	 * @param request HTTPリクエスト.
	 * @return 予約レスポンス.
	 * @throws IllegalArgumentException 指定されたリクエストがnullの場合にスローされる.
	 * @throws ClientProtocolException HTTPプロトコルの通信でエラーが発生した場合にスローされる.
	 * @throws IOException 通信中に入出力エラーが発生した場合にスローされる.
	 * @throws HttpException HTTPレスポンスを正常に受信できなかった場合にスローされる.
	 */
	public ReserveResult reserve(Request request) 
			throws IllegalArgumentException, ClientProtocolException, IOException, HttpException {
		HttpResponse response = execute(request.getInnerRequest());

		StatusLine status = response.getStatusLine();

		// Any status other than exactly 200 fails here, including other 2xx codes such as 204.
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			throw new HttpResponseException(status.getStatusCode(), status.toString());
		}

		// Set-Cookie and the receipt-number header are mandatory: if either is missing,
		// getHeaderValue throws HttpResponseException carrying status 200. The body is optional
		// and becomes null when there is no entity.
		return new ReserveResult(
			getHeaderValue(response, "Set-Cookie"),
			getHeaderValue(response, "X-Optimal-Remote-Receipt-Number"),
			extractHtmlContentAsString(response)
		);
	}
	
	/**
	 * 解決リクエストを発行する.
	 * @param request HTTPリクエスト.
	 * @return オペレータ接続情報.
	 * @throws IllegalArgumentException 指定されたリクエストがnullの場合にスローされる.
	 * @throws ClientProtocolException HTTPプロトコルの通信でエラーが発生した場合にスローされる.
	 * @throws IOException 通信中に入出力エラーが発生した場合にスローされる.
	 * @throws HttpException HTTPレスポンスを正常に受信できなかった場合にスローされる.
	 */
	public OperatorEndPoint resolve(Request request) 
			throws IllegalArgumentException, ClientProtocolException, IOException, HttpException {
		HttpResponse response = execute(request.getInnerRequest());
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();

		if (statusCode != HttpStatus.SC_OK) {
			if (statusCode == HttpStatus.SC_BAD_REQUEST) {
				Log.e(TAG,"HttpStatus.SC_BAD_REQUEST");

				// On a 400, the error-code header must exist and be numeric. A missing header
				// raises HttpResponseException, and a non-numeric value raises
				// NumberFormatException, which no catch in resolveOrNull handles.
				int errCode = Integer.parseInt(getHeaderValue(response, "X-Optimal-Remote-Error-Code"));
				
				// Only code 3000 gets the message form "X-Optimal-Remote-Error-Code: 3000", which
				// resolveOrNull searches for. Every other 400 falls through to the status-line
				// message below.
				if (errCode == ERROR_SUPPORT_REQUEST_FIND)
				{
					// サポートリクエスト不在エラー.
					throw new HttpResponseException(status.getStatusCode(), "X-Optimal-Remote-Error-Code: " + ERROR_SUPPORT_REQUEST_FIND);
				}
			}
			

			throw new HttpResponseException(status.getStatusCode(), status.toString());
		}
		else
		{
			Log.e(TAG,"HttpStatus.SC_OK");
		}

		// All four headers are required even when relay is off, since a missing one throws.
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other value,
		// e.g. "1", gives false.
		return new OperatorEndPoint(
			getHeaderValue(response, "X-Optimal-Remote-Address"),
			Integer.parseInt(getHeaderValue(response, "X-Optimal-Remote-Port")),
			Boolean.parseBoolean(getHeaderValue(response, "X-Optimal-Remote-Use-Relay")),
			getHeaderValue(response, "X-Optimal-Remote-Relay-Session-Id")
		);		
	}

	
	/**
	 * SMSサポート開始リクエストを発行する.
	 * @param request HTTPリクエスト.
	 * @return オペレータ接続情報.
	 * @throws IllegalArgumentException 指定されたリクエストがnullの場合にスローされる.
	 * @throws ClientProtocolException HTTPプロトコルの通信でエラーが発生した場合にスローされる.
	 * @throws IOException 通信中に入出力エラーが発生した場合にスローされる.
	 * @throws HttpException HTTPレスポンスを正常に受信できなかった場合にスローされる.
	 */
	public OperatorEndPoint smssupportstart(Request request) 
			throws IllegalArgumentException, ClientProtocolException, IOException, HttpException {
		HttpResponse response = execute(request.getInnerRequest());
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();

		if (statusCode != HttpStatus.SC_OK) {
			if (statusCode == HttpStatus.SC_BAD_REQUEST) {
				Log.e(TAG,"HttpStatus.SC_BAD_REQUEST");

				int errCode = Integer.parseInt(getHeaderValue(response, "X-Optimal-Remote-Error-Code"));
				
				// The message is identical whether or not the code is one of the three listed, so
				// every 400 carries its numeric code for smssupportstartOrNull to parse.
				if (errCode == ERROR_SUPPORT_REQUEST_FIND
						|| errCode == ERROR_SUPPORT_REQUEST_OTHER_SERVICE
						|| errCode == ERROR_SMS_SUPPORT_FIND
				)
				{
					// サポートリクエスト不在エラー.
					// 他サービスのサポートリクエスト中エラー.
					// SMSサポートエラー.
					throw new HttpResponseException(status.getStatusCode(), "X-Optimal-Remote-Error-Code: " + errCode);
				}
				// その他のエラーコードもコード付きで通知する.
				throw new HttpResponseException(status.getStatusCode(), "X-Optimal-Remote-Error-Code: " + errCode);
			}
			

			throw new HttpResponseException(status.getStatusCode(), status.toString());
		}
		else
		{
			Log.e(TAG,"HttpStatus.SC_OK");
		}

		return new OperatorEndPoint(
			getHeaderValue(response, "X-Optimal-Remote-Address"),
			Integer.parseInt(getHeaderValue(response, "X-Optimal-Remote-Port")),
			Boolean.parseBoolean(getHeaderValue(response, "X-Optimal-Remote-Use-Relay")),
			getHeaderValue(response, "X-Optimal-Remote-Relay-Session-Id")
		);		
	}
	
	/**
	 * キャンセルリクエストを発行する.
	 * @param request HTTPリクエスト.
	 * @throws IllegalArgumentException 指定されたリクエストがnullの場合にスローされる.
	 * @throws ClientProtocolException HTTPプロトコルの通信でエラーが発生した場合にスローされる.
	 * @throws IOException 通信中に入出力エラーが発生した場合にスローされる.
	 * @throws HttpException HTTPレスポンスを正常に受信できなかった場合にスローされる.
	 * @throws UnknownHostException 指定されたホスト名からIPアドレスを解決できなかった場合にスローされる.
	 */
	public void cancel(Request request) 
			throws IllegalArgumentException
			, ClientProtocolException
			, IOException
			, HttpException 
			, UnknownHostException {
		HttpResponse response = execute(request.getInnerRequest());
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();
		// A 404 is accepted as success alongside 200; every other status throws.
		if (statusCode != HttpStatus.SC_OK
				&& statusCode != HttpStatus.SC_NOT_FOUND) {
			throw new HttpResponseException(status.getStatusCode(), status.toString());
		}
	}
	
	/**
	 * 予約リクエストを発行する.
	 * エラー発生時はnullを返す。
	 * @param request HTTPリクエスト.
	 * @return 予約レスポンス. 失敗時はnull.
	 */
	public ReserveResult reserveOrNull(Request request) {
		// Only checked failures and IllegalArgumentException are mapped to null; other runtime
		// exceptions propagate to the caller.
		try {
			return reserve(request);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (HttpException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}
	
	/**
	 * 解決リクエストを発行する.
	 * エラー発生時はnullを返す。
	 * @param request HTTPリクエスト.
	 * @return オペレータ接続情報.
	 */
	public OperatorEndPoint resolveOrNull(Request request) throws HttpResponseException {
		try {
			return resolve(request);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (HttpResponseException e) {
			Log.e(TAG, e.toString());
			// For example, a 400 whose message contains "X-Optimal-Remote-Error-Code: 3000" is
			// rethrown to the caller. Any other HttpResponseException, such as a 500 or a 400 with
			// code 3100, is logged with the 3100 text and returns null.
			if (e.getStatusCode() == HttpStatus.SC_BAD_REQUEST
				&& e.toString().indexOf("X-Optimal-Remote-Error-Code: " + ERROR_SUPPORT_REQUEST_FIND) != - 1 )
			{
				// サポートリクエスト不在
				Log.e(TAG, "Http Status:400 X-Optimal-Remote-Error-Code: " + ERROR_SUPPORT_REQUEST_FIND);
				throw e;
			}
			Log.e(TAG, "Http Status:400 X-Optimal-Remote-Error-Code: " + ERROR_OPERATOR_READY);
			return null;
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (HttpException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * SMSサポート開始リクエストを発行する.
	 * エラー発生時はnullを返す。
	 * @param request HTTPリクエスト.
	 * @return オペレータ接続情報.
	 */
	public OperatorEndPoint smssupportstartOrNull(Request request) throws HttpResponseException {
		try {
			return smssupportstart(request);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (HttpResponseException e) {
			Log.e(TAG, e.toString());
			if (e.getStatusCode() == HttpStatus.SC_BAD_REQUEST
				&& e.toString().indexOf("X-Optimal-Remote-Error-Code: ") != - 1 )
			{
				// toString yields the class name, a colon and the message. For example,
				// "org.apache.http.client.HttpResponseException: X-Optimal-Remote-Error-Code:
				// 3002" becomes "3002" after the greedy replace, and that parses to 3002.
				int errCode = Integer.parseInt(e.toString().replaceAll(".*X-Optimal-Remote-Error-Code: ", ""));
				
				if(errCode == ERROR_SUPPORT_REQUEST_FIND
					|| errCode == ERROR_SUPPORT_REQUEST_OTHER_SERVICE
					|| errCode == ERROR_SMS_SUPPORT_FIND
				)
				{
					// 呼び出し元で処理するエラー
					Log.e(TAG, "Http Status:400 X-Optimal-Remote-Error-Code: " + errCode);
					throw e;
				}
			}
			// A 400 with any other code, or any non-400 status, ends here as null rather than an
			// exception.
			return null;
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (HttpException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}
	
	/**
	 * キャンセルリクエストを発行する.
	 * エラーなしの場合はtrue、エラー発生時はfalseを返す。
	 * @param request HTTPリクエスト.
	 * @return 成功時はtrue, 失敗時はfalse.
	 */
	public boolean cancelOrFalse(Request request) {
		try {
			// Reaching this line means cancel saw a 200 or 404.
			cancel(request);
			return true;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			return false;
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.toString());
			return false;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return false;
		} catch (HttpException e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}
	
	/**
	 * 内部で使用するリクエストを生成する.
	 * @param uri リクエストURI.
	 * @return HTTPリクエスト.
	 */
	private Request createRequest(String uri) {
		// Base request for cookie-based calls: only the protocol-version header, with no company
		// code or user id.
		HttpRequestBase requestBase = new HttpPost(uri);
		requestBase.addHeader("X-Optimal-Remote-Protocol-Version", PROTOCOL_VER);

		return new Request(requestBase);
	}
	
	/**
	 * 内部で使用するリクエストを生成する.
	 * @param uri リクエストURI.
	 * @return HTTPリクエスト.
	 */
	private Request createRequestForReserve(String uri) {
		// Builds the base request and adds the company code from the config and the user id passed
		// to the constructor. A null user id is passed to addHeader unchanged.
		HttpRequestBase requestBase = new HttpPost(uri);
		requestBase.addHeader("X-Optimal-Remote-Protocol-Version", PROTOCOL_VER);
		requestBase.addHeader("X-Optimal-Remote-Galaxy-Code", mConfig.getCompanyCode());
		requestBase.addHeader("X-Optimal-Remote-User-ID", mUserId);
		

		return new Request(requestBase);
	}
	
	
	
	/**
	 * 内部で使用するリクエストを生成する.
	 * @param uri リクエストURI.
	 * @param smsuid SMSサポートUID.
	 * @return HTTPリクエスト.
	 * @throws IllegalArgumentException smsuidがnullの場合にスローされる.
	 */
	private Request createRequestForSmsSupportStart(String uri, String smsuid) throws IllegalArgumentException {
		// Rejects null before any header is added, so no partially built request is returned.
		if (smsuid == null) {
			throw new IllegalArgumentException("smsuid is null.");
		}
		
		HttpRequestBase requestBase = new HttpPost(uri);
		requestBase.addHeader("X-Optimal-Remote-Protocol-Version", PROTOCOL_VER);
		requestBase.addHeader("X-Optimal-Remote-Galaxy-Code", mConfig.getCompanyCode());
		requestBase.addHeader("X-Optimal-Remote-User-ID", mUserId);
		
		requestBase.addHeader("X-Optimal-Remote-Sms-Support-Uid", smsuid);
		

		return new Request(requestBase);
	}
	
	/**
	 * 内部で使用するリクエストを生成する.
	 * @param uri リクエストURI.
	 * @param cookie cookie情報.
	 * @return HTTPリクエスト.
	 * @throws IllegalArgumentException cookieがnullの場合にスローされる.
	 */
	private Request createRequestWithCookie(String uri, String cookie) throws IllegalArgumentException {
		if (cookie == null) {
			throw new IllegalArgumentException("cookie is null.");
		}

		// Builds on createRequest, so resolve and cancel requests carry the protocol version and
		// cookie but not the company code or user id.
		Request request = createRequest(uri);
		request.getInnerRequest().addHeader("Cookie", cookie);
		return request;
	}
	
	/**
	 * リクエストを発行する.
	 * @param request HTTPリクエスト.
	 * @return 呼び出しの結果.
	 */
	private HttpResponse execute(HttpRequest request) throws IllegalArgumentException, ClientProtocolException, IOException {
		if (request == null) {
			throw new IllegalArgumentException("request is null.");
		}

		// A fresh client is made per call, so no connection or cookie store carries over between
		// calls. Session state travels only through the explicit Cookie header.
		DefaultHttpClient client = new DefaultHttpClient();
		return client.execute(mHost, request);
	}
	
	/**
	 * ヘッダーに設定されたkeyの値を取得する
	 * @param response HTTPレスポンス
	 * @param key 取得するkey
	 * @return 名前付きHTTPヘッダーの内容.
	 * @throws HttpResponseException 指定された名前のヘッダーが存在しない場合にスローされる.
	 */
	private String getHeaderValue(HttpResponse response, String key) throws HttpResponseException {
		// If the header repeats, only the first occurrence is used.
		Header header = response.getFirstHeader(key);
		if (header == null) {
			// The exception reuses the response's own status, so a missing header on a 200
			// response surfaces as an HttpResponseException with code 200.
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().toString());
		}
		return header.getValue();
	}
	
	/**
	 * HTTPレスポンスから文字列を抽出するメソッド.
	 * @param response HTTPレスポンス
	 * @return 抽出した文字列, 文字列抽出できない場合はnull.
	 */
	private String extractHtmlContentAsString(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if( entity == null ){
			return null;
		}
		
		try {
			// UTF-8 applies only when the entity declares no charset of its own. A read failure is
			// logged and yields null instead of failing the reserve call.
			return EntityUtils.toString(entity , DEFAULT_CHARSET);
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}
	

	/**
	 * リクエストのラッパー.
	 */
	public class Request {
		/**
		 * Request is an inner, non-static class, so each one holds a reference to the Client that
		 * built it.
		 */
		private final HttpRequestBase mRequest;
		
		/**
		 * コンストラクタ.
		 * @param request リクエストデータ.
		 * @throws IllegalArgumentException 指定されたリクエストがnullの場合にスローされる.
		 */
		public Request(HttpRequestBase request) {
			if (request == null) {
				throw new IllegalArgumentException("request is null.");
			}
			
			mRequest = request;
		}
		
		/**
		 * Aborts the wrapped HttpPost. An execute blocked on it from another thread then fails
		 * with an IOException, which the OrNull/OrFalse wrappers turn into null or false.
		 */
		public void abort() {
			mRequest.abort();
		}
		/**
		 * Private, but still reachable from the enclosing Client, which is how the send methods
		 * obtain the request to execute.
		 */
		private HttpUriRequest getInnerRequest() {
			return mRequest;
		}
	}

}
