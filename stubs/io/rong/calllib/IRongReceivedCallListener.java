// Stand-in for the call SDK's incoming call listener (io.rong.calllib.IRongReceivedCallListener).
package io.rong.calllib;

public interface IRongReceivedCallListener {
    void onReceivedCall(RongCallSession callSession);

    void onCheckPermission(RongCallSession callSession);
}
