// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.common.Library.
// It stands in for the SDK's native library (librdk.so) as well; there is none here. The SDK's licence
// check stays in force: no serial number and key is a licence here, so initialize refuses every one,
// and what the SDK gates behind it (rendering pages) stays refused in this stand-in.
package com.foxit.sdk.common;

import com.foxit.sdk.PDFException;

public class Library {
    public static int initialize(String sn, String key) {
        return PDFException.e_ErrInvalidLicense;
    }
}
