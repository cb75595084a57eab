// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.common.PauseCallback,
// a type only (the program always passes null).
package com.foxit.sdk.common;

public interface PauseCallback {
}
