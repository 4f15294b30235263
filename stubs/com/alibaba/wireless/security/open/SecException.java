/*
 * Plain stand-in from the security client (outside code): its checked exception.
 */
package com.alibaba.wireless.security.open;

public class SecException extends Exception {
    public SecException(String message) {
        super(message);
    }
}
