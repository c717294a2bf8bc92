package com.brarilix.southbound.gateway.protocol.http;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reactor.netty.ConnectionObserver;

/**
 * The web client takes the host from the request URI and drops an IPv6 zone ("%scope") from it, and a
 * link-local address can't be connected to without one. The zones of the requested link-local hosts
 * are kept here and put back on the connect.
 */
public final class LinkLocalScopes {

  private static final Map<String, Integer> SCOPES = new ConcurrentHashMap<>();

  private LinkLocalScopes() {
  }

  static void remember(Inet6Address host) {
    if (host.isLinkLocalAddress() && host.getScopeId() != 0) {
      SCOPES.put(unscoped(host), host.getScopeId());
    }
  }

  /**
   * For HttpClient.doOnChannelInit: the channel's connect gets the remembered zone back.
   */
  public static void restore(ConnectionObserver observer, Channel channel, SocketAddress remoteAddress) {
    channel.pipeline().addFirst(new ChannelOutboundHandlerAdapter() {
      @Override
      public void connect(ChannelHandlerContext ctx, SocketAddress remote, SocketAddress local,
          ChannelPromise promise) throws Exception {
        super.connect(ctx, scoped(remote), local, promise);
      }
    });
  }

  private static SocketAddress scoped(SocketAddress remote) throws UnknownHostException {
    if (remote instanceof InetSocketAddress isa && isa.getAddress() instanceof Inet6Address ip6
        && ip6.isLinkLocalAddress() && ip6.getScopeId() == 0) {
      Integer scope = SCOPES.get(unscoped(ip6));
      if (scope != null) {
        return new InetSocketAddress(Inet6Address.getByAddress(null, ip6.getAddress(), scope), isa.getPort());
      }
    }
    return remote;
  }

  private static String unscoped(Inet6Address address) {
    try {
      return Inet6Address.getByAddress(null, address.getAddress(), -1).getHostAddress();
    } catch (UnknownHostException e) {
      throw new IllegalStateException(e);
    }
  }
}
