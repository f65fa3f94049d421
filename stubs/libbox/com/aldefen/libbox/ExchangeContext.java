/*
 * Stand-in for the native core's ExchangeContext: it keeps the raw DNS answer or the error code
 * that the platform hands back, where the core would take them up.
 */
package com.aldefen.libbox;

public class ExchangeContext {
    public byte[] answer;
    public int error;

    public void rawSuccess(byte[] message) { answer = message; }

    public void errorCode(int code) { error = code; }
}
