/*
 * Stand-in for the host server's jeus.net.ConnectionListener.
 */
package jeus.net;

public interface ConnectionListener {
	void connectionConnected(SocketStream sockStream);

	void connectionAccepted(SocketStream sockStream, int connectionType, Object piggybackedData) throws Exception;

	void runDelegatedTask(Runnable messageProcessor, boolean isReplyPacket, Object message);

	Object getPiggybackData(int msgType, SocketStream sockStream, Object piggybackedData);

	void receiveMessage(Object obj, SocketStream sockStream, Object controlInfo) throws Exception;

	void connectionClosed(Exception exception, SocketStream socketStream);
}
