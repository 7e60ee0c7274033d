/*
 * Immutable holder for a reservation's cookie, receipt number and HTML content, exposed both as
 * public final fields and through getters. ReceiptNumberViewService uses the cookie for resolving
 * and the number for its label.
 */
package com.lanretix.android.remotesupport;

/**
 * 予約結果を表す
 *
 */
public class ReserveResult {
    public final String Cookie;
    public final String ReceiptNumber;
    public final String HtmlContent;
    public ReserveResult(String cookie, String rnumber, String content){
        Cookie = cookie;
        ReceiptNumber = rnumber;
        HtmlContent = content;
    }
    public String getCookie() {
        return Cookie;
    }
    public String getReceiptNumber() {
        return ReceiptNumber;
    }
    public String getHtmlContent() {
        return HtmlContent;
    }
}
