/*
 * A callback that receives the raw body on success, or a code and a message on failure.
 */
package com.galnevia.sevencolor.thread;

public interface HttpRequestCall {
    public void Succ(String result);
    public void Fail(int result_code,String result_msg);
}
