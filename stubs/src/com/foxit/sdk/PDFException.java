// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.PDFException,
// only what the program calls. The error codes are the SDK's.
package com.foxit.sdk;

public class PDFException extends Exception {
    public static final int e_ErrFormat = 2;
    public static final int e_ErrPassword = 3;
    public static final int e_ErrInvalidLicense = 7;

    private final int lastError;

    public PDFException(int errorCode) {
        super(errorCode == e_ErrInvalidLicense ? "Invalid license" : errorCode == e_ErrPassword ? "Invalid password" : "Format error");
        lastError = errorCode;
    }

    public int getLastError() {
        return lastError;
    }
}
