// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.common.Progressive.
// The stand-in does each step at once, so a Progressive only carries the state it ended in.
package com.foxit.sdk.common;

public class Progressive {
    public static final int e_Error = 0;
    public static final int e_ToBeContinued = 1;
    public static final int e_Finished = 2;

    private final int state;

    public Progressive(int state) {
        this.state = state;
    }

    public int resume() {
        return state;
    }
}
