// Stand-in for the Tencent Cloud speech recognition SDK (com.tencent.aai.exception.ClientException):
// a recognizer that can't be started.
package com.tencent.aai.exception;

public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }
}
