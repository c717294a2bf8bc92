/*
 * Prepares the outbound HTTP clients. A static block first rewrites JVM TLS settings from two
 * system properties, then two WebClient beans are built on Reactor Netty, each with its own
 * connection pool, the pg.timeout handshake timeout and a LinkLocalScopes hook on every new
 * channel. Both clients share a request hook that reads the connection's TLS peer certificates
 * and, through GatewayTrustManager, adds fingerprint and validity headers to the outgoing request.
 * The primary client checks servers with GatewayTrustManager and adds compression and a codec
 * buffer limit; the second builds its context from InsecureTrustManagerFactory and sets neither.
 */
package com.brarilix.southbound.gateway;

import com.brarilix.southbound.gateway.protocol.http.CertificateInfo;
import com.brarilix.southbound.gateway.protocol.http.GatewayTrustManager;
import com.brarilix.southbound.gateway.protocol.http.LinkLocalScopes;

import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.Connection;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientRequest;
import reactor.netty.resources.ConnectionProvider;

@Slf4j
@Configuration
public class ProtocolGatewayConfig {

  /**
   * Read once at class load; only the text "true" in any case turns it on, so an absent property
   * leaves TLSv1 and TLSv1.1 disabled.
   */
  private static final boolean REENABLE_TLS_V1 = Boolean
      .parseBoolean(System.getProperty("tls_v1.reenableUnsecureTLSAlgorithms", "false"));

  /**
   * Unlike the flag above this defaults to true, so TLSv1.3 is offered unless the property holds
   * something other than "true".
   */
  private static final boolean ACTIVATE_TLS_V3 = Boolean
      .parseBoolean(System.getProperty("tls_v3.client.activate", "true"));
  public static final String X_FINGERPRINT = "X-fingerprint";
  private static final String X_CERTIFICATE_VALIDITY = "X-certificate-validity";

  @Value("${pg.timeout}")
  private Duration handshakeTimeout;

  /**
   * Caps how many bytes the primary client's default codecs buffer while decoding a body; the
   * second client keeps the codec default.
   */
  @Value("${pg.max_in_memory_size}")
  private int maxInMemorySize;

  // adjusts the JVM-wide TLS settings before any SSL context is created
  static {

    if (REENABLE_TLS_V1) {
      try {
        final String[] reenabledAlgorithms = new String[]{"TLSv1", "TLSv1.1"};

        // If the property is unset, splitting null throws, and the catch below logs it and leaves
        // the JVM setting unchanged.
        List<String> daList = new ArrayList<>(Arrays.asList(Security.getProperty("jdk.tls.disabledAlgorithms").split(",")));

        Iterator<String> iter = daList.iterator();

        while (iter.hasNext()) {
          // Entries are trimmed only for the comparison, so spaces around commas don't block a
          // match; only exact names are removed, and kept entries are written back untrimmed.
          String daAlgo = iter.next().trim();

          for (String enAlgo : reenabledAlgorithms) {
            if (daAlgo.equals(enAlgo)) {
              iter.remove();
              break;
            }
          }
        }

        // Rejoins the kept entries with a comma after each, so "SSLv3, TLSv1, RC4" becomes "SSLv3,
        // RC4,".
        StringBuilder daString = new StringBuilder();
        for (String disAlgo : daList) {
          daString.append(disAlgo).append(",");
        }

        Security.setProperty("jdk.tls.disabledAlgorithms", daString.toString());
      } catch (Exception ex) {
        log.warn("Exception reading properties", ex);
      }
    }

    // Lists protocols from highest to lowest: with the defaults "TLSv1.3,TLSv1.2", with both flags
    // on "TLSv1.3,TLSv1.2,TLSv1.1,TLSv1".
    StringBuilder tlsClientProtocols = new StringBuilder("TLSv1.2");

    if(ACTIVATE_TLS_V3){
      tlsClientProtocols.insert(0, "TLSv1.3,");
    }

    if(ProtocolGatewayConfig.REENABLE_TLS_V1){
      tlsClientProtocols.append(",TLSv1.1,TLSv1");
    }

    System.setProperty("jdk.tls.client.protocols", tlsClientProtocols.toString());

    // Requesting a TLS context right after the properties are set makes the JSSE provider load
    // with them in place; a failure is only logged and class loading goes on.
    try {
      SSLContext.getInstance("TLS");
    } catch (Exception ex) {
      log.warn("Exception setting up SSLContext", ex);
    }

  }

  @Primary
  @Bean(name = "webClient")
  WebClient webClient(@Autowired GatewayTrustManager trustManager) throws SSLException {
    // Netty takes the session timeout in seconds, so cached TLS sessions of this client expire
    // after one second.
    final var sslContext = SslContextBuilder
        .forClient()
        .trustManager(trustManager)
        .sessionTimeout(1)
        .build();

    // Pooled connections idle for more than 20 seconds are closed.
    ConnectionProvider provider = ConnectionProvider.builder("customProvider")
        .maxIdleTime(Duration.ofSeconds(20))
        .build();

    // The header hook runs on every request after its connection is chosen; compress(true) asks
    // servers for compressed responses.
    var httpClient = HttpClient.create(provider)
        .secure(t -> t.sslContext(sslContext).handshakeTimeout(handshakeTimeout))
        .doOnRequest(getOnRequestConsumer(trustManager))
        .doOnChannelInit(LinkLocalScopes::restore)
        .compress(true);

    return WebClient.builder()
        .filter(new MultipartExchangeFilterFunction())
        .clientConnector(new ReactorClientHttpConnector(httpClient))
        .codecs(codecs -> codecs.defaultCodecs()
            .maxInMemorySize(maxInMemorySize))
        .build();
  }

  /**
   * Selected by this bean name, since the primary client wins plain injection; it keeps the
   * handshake timeout, channel hook and certificate headers but has no compression or codec limit.
   */
  @Bean(name = "insecureWebClient")
  WebClient insecureWebClient(@Autowired GatewayTrustManager trustManager) throws SSLException {
    final var sslContext = SslContextBuilder
        .forClient()
        .trustManager(InsecureTrustManagerFactory.INSTANCE)
        .sessionTimeout(1)
        .build();


    ConnectionProvider provider = ConnectionProvider.builder("provider")
        .maxIdleTime(Duration.ofSeconds(20))
        .build();

    return WebClient.builder()
        .filter(new MultipartExchangeFilterFunction())
        .clientConnector(new ReactorClientHttpConnector(HttpClient.create(provider)
            .secure(t -> t.sslContext(sslContext).handshakeTimeout(handshakeTimeout))
            .doOnRequest(getOnRequestConsumer(trustManager))
            .doOnChannelInit(LinkLocalScopes::restore)))
        .build();
  }

  private static BiConsumer<HttpClientRequest, Connection> getOnRequestConsumer(
      GatewayTrustManager trustManager) {
    // Finds the SslHandler in the connection pipeline; with no handler, engine or session the
    // request is plain HTTP and only the validity header HTTP is added.
    return (req, con) -> Optional.ofNullable(con.channel().pipeline())
        .map(p -> p.get(SslHandler.class))
        .map(SslHandler::engine)
        .map(SSLEngine::getSession)
        .ifPresentOrElse(
            sslSession -> {
              // The peer chain goes to GatewayTrustManager, whose fingerprint and validity type
              // name become the two headers.
              try {
                var certs = sslSession.getPeerCertificates();
                var certificateInfo = trustManager.getCertificateInfo(certs);
                req.addHeader(X_FINGERPRINT, certificateInfo.getFingerprint());
                req.addHeader(X_CERTIFICATE_VALIDITY, certificateInfo.getValidity().name());
              } catch (SSLPeerUnverifiedException e) {
                // Thrown when the peer was not authenticated, so only UNVERIFIED is set and no
                // fingerprint header is sent.
                req.addHeader(X_CERTIFICATE_VALIDITY, CertificateInfo.Type.UNVERIFIED.name());
              }
            }, () -> req.addHeader(X_CERTIFICATE_VALIDITY, CertificateInfo.Type.HTTP.name()));
  }

}
