/*
 * Binds a server socket to the handler's port, waits for one client and runs its session; socket
 * errors mark the connection lost.
 */
package app.transfer

import app.util.Logger.companion as Logger
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketException

internal suspend fun acceptClient(clientHandler: ClientHandler) {
    Logger.logDebugWithTag(tag,LogReadyPort(clientHandler))
    try {
        clientHandler.serverSocket = ServerSocket()
        // Set before bind so the 128 KiB size can apply to accepted sockets.
        clientHandler.serverSocket.receiveBufferSize = 131072
        clientHandler.serverSocket.bind(InetSocketAddress(clientHandler.port))
        clientHandler.clientSocket = clientHandler.serverSocket.accept()
        clientHandler.runSession()
    }catch (e:SocketException){
        Logger.logDebugWithTag(tag,LogAcceptFailed)
        clientHandler.socketManager.server.onConnectionChanged(false)
    }
}
