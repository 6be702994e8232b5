/*
 * Checks ExportControl.checkCipherSuites against the platform's default socket factories and
 * engine, which it must refuse with a RuntimeException. It also checks a server factory that
 * offers no suites at all, which must pass.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {
    // the exportable suite names are hidden strings, empty in this source: any named suite is refused
    @Test
    void refusesPlatformFactoriesAndEngine() throws Exception {
        SSLContext context = SSLContext.getDefault();
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.getSocketFactory()));
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.getServerSocketFactory()));
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.createSSLEngine()));
    }

    @Test
    void passesFactoryThatOffersNoSuites() {
        // Passes only if the check returns normally. The check must read only the suite lists,
        // because any createServerSocket call here would throw UnsupportedOperationException and
        // fail the test.
        ExportControl.checkCipherSuites(new SSLServerSocketFactory() {
            public String[] getDefaultCipherSuites() {
                return new String[0];
            }

            public String[] getSupportedCipherSuites() {
                return new String[0];
            }

            public ServerSocket createServerSocket(int port) {
                throw new UnsupportedOperationException();
            }

            public ServerSocket createServerSocket(int port, int backlog) {
                throw new UnsupportedOperationException();
            }

            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                throw new UnsupportedOperationException();
            }
        });
    }
}
