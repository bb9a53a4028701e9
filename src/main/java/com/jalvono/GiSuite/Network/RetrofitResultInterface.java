/*
 * Receives a script-server reply: its text, or error text plus status.
 */
package com.jalvono.GiSuite.Network;

public interface RetrofitResultInterface {

    void onGetSuccess(String message);

    void onGetFailed(String errmessage, String msg);
}
