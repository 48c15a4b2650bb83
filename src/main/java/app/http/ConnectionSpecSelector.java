/*
 * Chooses, for each TLS connection attempt, the next ConnectionSpec in list order that is
 * compatible with the socket, and applies it. nextIndex, fallbackPossible and isFallback persist
 * between calls. The expected order is configureSecureSocket, then isRecoverableFailure on an
 * IOException, then configureSecureSocket again for a retry. Each retry starts after the
 * previously chosen spec and applies it in fallback mode.
 */
package app.http;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

public final class ConnectionSpecSelector {
  private final List<ConnectionSpec> connectionSpecs;
  private boolean fallbackPossible;
  private boolean isFallback;
  /**
   * Index of the first spec the next attempt may use; it only moves forward.
   */
  private int nextIndex = 0;

  public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
    this.connectionSpecs = connectionSpecs;
  }

  private boolean hasCompatibleSpecFrom(SSLSocket socket) {
    for (int i = this.nextIndex; i < this.connectionSpecs.size(); i++) {
      if (this.connectionSpecs.get(i).isCompatible(socket)) {
        return true;
      }
    }
    return false;
  }

  public ConnectionSpec configureSecureSocket(SSLSocket socket) throws UnknownServiceException {
    ConnectionSpec connectionSpec;
    int size = this.connectionSpecs.size();
    int i = this.nextIndex;
    while (true) {
      if (i < size) {
        connectionSpec = this.connectionSpecs.get(i);
        if (connectionSpec.isCompatible(socket)) {
          // Moving past the chosen spec stops a retry from picking it again. With specs [A, B, C],
          // where A is incompatible and B is compatible, B is returned and nextIndex becomes 2.
          this.nextIndex = i + 1;
          break;
        }
        i++;
      } else {
        connectionSpec = null;
        break;
      }
    }
    if (connectionSpec != null) {
      // Runs after nextIndex has moved, so it checks only the later specs. In the example above,
      // it is true only if C is compatible.
      this.fallbackPossible = hasCompatibleSpecFrom(socket);
      Internal.instance.apply(connectionSpec, socket, this.isFallback);
      return connectionSpec;
    }
    // No compatible spec from nextIndex on, so the error lists the specs and the socket's enabled
    // protocols.
    StringBuilder sb = new StringBuilder();
    sb.append("Unable to find acceptable protocols. isFallback=");
    sb.append(this.isFallback);
    sb.append(", modes=");
    sb.append(this.connectionSpecs);
    sb.append(", supported protocols=");
    sb.append(Arrays.toString(socket.getEnabledProtocols()));
    throw new UnknownServiceException(sb.toString());
  }

  // Marks later attempts as fallbacks and tells whether another spec may be tried.
  public boolean isRecoverableFailure(IOException exception) {
    // Set before the checks, so even a failure that cannot be retried makes the next attempt a
    // fallback.
    this.isFallback = true;
    if (!this.fallbackPossible) {
      return false;
    }
    if (exception instanceof ProtocolException) {
      return false;
    }
    if (exception instanceof InterruptedIOException) {
      return false;
    }
    boolean isHandshakeFailure = exception instanceof SSLHandshakeException;
    // Handshake failures caused by a certificate problem are not retried. Other handshake failures
    // and SSLProtocolException are retried when a later spec fits.
    if (isHandshakeFailure && exception.getCause() instanceof CertificateException) {
      return false;
    }
    if (exception instanceof SSLPeerUnverifiedException) {
      return false;
    }
    return isHandshakeFailure || exception instanceof SSLProtocolException;
  }
}
