// Stand-in for the IM SDK's client (io.rong.imlib.RongIMClient): the phone's connection to the
// in-memory IM server (io.rong.server.RongServer), as the user whose token it connected with.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Message;
import io.rong.server.RongServer;

public class RongIMClient {

    private static final RongIMClient INSTANCE = new RongIMClient();

    private Context context;
    private String userId;
    private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    private OnReceiveMessageListener messageListener;

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, String appKey, boolean enablePush) {
        // Only the application context is kept here; appKey and enablePush are ignored, unlike the
        // SDK, which registers the app by its key.
        INSTANCE.context = context.getApplicationContext();
    }

    /** Connects as the user that the server issued the token for. */
    public static void connect(String token, ConnectCallback callback) {
        // The token is checked against the in-process server and the callbacks run before connect
        // returns, unlike the SDK, which connects over the network and answers later.
        String userId = RongServer.get().userOf(token);
        if (userId == null) {
            callback.onError(ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT);
            return;
        }
        INSTANCE.userId = userId;
        INSTANCE.status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
        callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
        callback.onSuccess(userId);
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        INSTANCE.messageListener = listener;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public void logout() {
        userId = null;
        status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    }

    /** The connected user, null while unconnected. */
    public String getCurrentUserId() {
        return userId;
    }

    public Context getContext() {
        return context;
    }

    /** The server hands a message for the connected user to its listener. */
    public void receive(Message message) {
        if (messageListener != null) {
            messageListener.onReceived(message, 0);
        }
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        public abstract void onDatabaseOpened(DatabaseOpenStatus status);
    }

    public enum ConnectionErrorCode {
        RC_CONN_TOKEN_INCORRECT
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED, CONNECTING, UNCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT, NETWORK_UNAVAILABLE,
            CONN_USER_BLOCKED, TOKEN_INCORRECT
        }
    }
}
