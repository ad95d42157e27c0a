package cn.com.ralvivan.sdkdefault.callback;

/**
 * What a reader does with the decode server's answers. ServerConnection calls it on its
 * receiving thread.
 */
public interface BlueCardCallback {
    /**
     * Whole packets as they came in one read: one, or several back to back.
     */
    void onReceive(byte[] data);

    /**
     * The server ended the connection, or it broke, before the reader closed it.
     */
    void onClosed();
}
