/*
 * Callback reporting a logoff outcome as a single int flag.
 */
package com.cyvino.sdk.open;

public interface IGPlogoffObsv {

    void onlogoffFinish(int flag);


}
