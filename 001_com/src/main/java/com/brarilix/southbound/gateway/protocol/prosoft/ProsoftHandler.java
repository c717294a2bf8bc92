/*
 * Sends Prosoft commands as UDP broadcasts to port 50000 on each requested network interface and
 * streams the replies back as ProsoftResponse objects. processFlux validates the requests and fans
 * each one out per interface. Requests on the same interface run one after another, while
 * different interfaces run in parallel. For each request, processRequest creates a Requester whose
 * Receiver threads push datagrams into one FluxSink; silence for the request timeout ends the
 * stream normally. A scan that gets no replies fails with EmptyScanResultException, while other
 * commands simply complete empty.
 */
package com.brarilix.southbound.gateway.protocol.prosoft;

import com.brarilix.southbound.gateway.management.NetworkInterfaceService;
import com.brarilix.southbound.gateway.protocol.ProtocolHandler;
import com.brarilix.southbound.gateway.protocol.Request;
import com.brarilix.southbound.gateway.protocol.error.EmptyScanResultException;
import com.brarilix.southbound.gateway.protocol.error.ErrorKey;
import com.brarilix.southbound.gateway.protocol.error.InterfaceNotAvailableException;
import com.brarilix.southbound.gateway.protocol.error.ProtocolGatewayException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;
import reactor.util.concurrent.Queues;

@Component
@Slf4j
public class ProsoftHandler implements ProtocolHandler {

  /**
   * Each datagram is read into a buffer of this size, so longer replies are cut at 1024 bytes.
   */
  public static final int RECEIVE_BUFFER_SIZE = 1024;

  public static final int PROSOFT_DISCOVERY_PORT = 50000;
  public static final String BROADCAST_ADDRESS = "255.255.255.255";

  private final NetworkInterfaceService nifService;

  public ProsoftHandler(@Autowired NetworkInterfaceService nifService) {
    this.nifService = nifService;
  }

 @Override
  public String getProtocol() {
    return "prosoft";
  }

  @Override
  public Mono<List<ProsoftResponse>> processMono(Collection<Request> requests) {
    return processFlux(requests)
        .collectList();
  }

  /**
   * Groups are merged with delayed errors, so a failure on one interface does not cut short the
   * replies still arriving on others.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public Flux<ProsoftResponse> processFlux(Collection<Request> requests) {
    return Flux.fromIterable(requests)
        .cast(ProsoftRequest.class)
        // verify input, keeping the order
        .concatMap(this::verifyInput)
        // then a cartesian product of network-interfaces - this will be the request broadcasted
        .concatMapIterable(r -> r.getNetworkInterfaces()
            .stream()
            .map(nif -> new AbstractMap.SimpleEntry<String, ProsoftRequest>(nif, r))
            .toList()
        )
        // group by network interface; responses get merged in the same stream
        .groupBy(AbstractMap.SimpleEntry::getKey)
        // process requests on their interface
        .flatMapDelayError(f ->
                Flux.concat(f.map(e ->
                    processRequest(e.getKey(), e.getValue())
                      .onErrorMap(ProtocolGatewayException.class, ex -> {
                        // The failing request is attached to the exception so the caller can tell
                        // which request it belongs to.
                        ex.setRequest(e.getValue());
                        return ex;
                      })
                )  ),
            Queues.SMALL_BUFFER_SIZE, Queues.XS_BUFFER_SIZE
        );
  }

  private Mono<ProsoftRequest> verifyInput(ProsoftRequest request) {
    // Every command other than SCAN needs a serial number. Because concatMap does not delay
    // errors, a rejected request ends the whole flux.
    if (!ProsoftRequest.Command.SCAN.equals(request.getCommand()) && request.getSerialNumber() == null) {
      return Mono.error(
          new ProtocolGatewayException(
              "Serial should not be empty for change ip requests",
              ErrorKey.BAD_ARGUMENT,
              request
          )
      );
    } else {
      return Mono.just(request);
    }
  }

  private Flux<ProsoftResponse> processRequest(String networkInterface, ProsoftRequest request) {
    Optional<InterfaceAddress> intf;
    try {
      // Only an address with a broadcast address qualifies, which in practice means the
      // interface's first IPv4 address.
      intf = nifService.getNetworkInterface(networkInterface, getProtocol()).getInterfaceAddresses()
          .stream()
          .filter(address -> address.getBroadcast() != null)
          .findFirst();
      if (intf.isEmpty()) {
        return Flux.error(new InterfaceNotAvailableException(networkInterface, getProtocol()));
      }
    } catch (ProtocolGatewayException e) {
      return Flux.error(e);
    }

    // Flux.create runs the Requester on the subscribing thread; it only starts the receivers and
    // sends the broadcast, while the replies arrive from the Receiver threads.
    final Flux<String> flux = Flux.<String>create(sink -> {
          try {
            Requester requester = new Requester(
                intf.get().getAddress(),
                sink,
                request.getPayload(),
                (int) request.getTimeout(),
                !ProsoftRequest.Command.SCAN.equals(request.getCommand())
            );
            // Cancellation, timeout or completion closes the receivers, which unblocks their
            // receive calls.
            sink.onDispose(requester::close);
            requester.run();
          } catch (IOException e) {
            sink.error(new ProtocolGatewayException(e, ErrorKey.SOCKET));
          }
        });
    final Flux<ProsoftResponse> emptyPublisher;
    if (request.getCommand().equals(ProsoftRequest.Command.SCAN)) {
      emptyPublisher = Flux.error(new EmptyScanResultException(networkInterface, getProtocol()));
    } else {
      emptyPublisher = Flux.empty();
    }
    // The timeout restarts with every reply, so the stream ends once timeout ms pass without a new
    // datagram.
    return flux.timeout(Duration.ofMillis(request.getTimeout()))
        .onErrorComplete(TimeoutException.class)
        .flatMap(resp -> {
          try {
            return Mono.just(new ProsoftResponse(request.getId(), networkInterface, resp));
          } catch (UnknownHostException | IllegalArgumentException e) {
            return Mono.error(new ProtocolGatewayException(e, ErrorKey.DEVICE_ERROR));
          }
        })
        .onErrorComplete(SocketTimeoutException.class)
        .onErrorMap(IOException.class,
            e -> new ProtocolGatewayException(e, ErrorKey.SOCKET)
        )
        .switchIfEmpty(emptyPublisher);
  }

  @Getter
  @Setter
  private static class Requester implements Runnable {

    private FluxSink<String> sink;

    private String payload;
    private final DatagramSocket socket;

    private final Receiver broadcastReceiver;
    private final Receiver unicastReceiver;

    private final InetAddress broadcast;

    public Requester(InetAddress localAddress, FluxSink<String> sink, String payload, int timeout, boolean completeAfterFirstResponse)
        throws IOException {
      this.sink = sink;
      this.payload = payload;

      // Created unbound so the reuse options can be set before bind.
      this.socket = new DatagramSocket(null);
      try {
        boolean reuseEnabled = setSocketOptions(this.socket, timeout);

        // Port 0 lets the OS pick an ephemeral port on the interface's address, which fixes the
        // outgoing interface for the broadcast.
        this.socket.bind(new InetSocketAddress(localAddress, 0));

        // Replies are sent back to the source port, so it must differ from the discovery port the
        // device listens on.
        if (this.socket.getLocalPort() == PROSOFT_DISCOVERY_PORT) {
          throw new SocketException("Source and destination port should be different. Please retry.");
        }

        // A second socket bound to the wildcard address on the same port catches replies that are
        // themselves broadcast, which the interface-bound socket would not receive.
        this.broadcastReceiver = new Receiver(sink, this.socket.getLocalPort(), timeout, completeAfterFirstResponse);

        // The sending socket also reads unicast replies, but only when a reuse option let both
        // sockets share the port.
        if (reuseEnabled) {
          this.unicastReceiver = new Receiver(sink, this.socket, completeAfterFirstResponse);
        } else {
          this.unicastReceiver = null;
        }

        this.broadcast = InetAddress.getByName(BROADCAST_ADDRESS);
      } catch (IOException e) {
        this.socket.close();
        throw e;
      }

    }

    @Override
    public void run() {
      // Receivers start before sending so that no early reply is missed.
      new Thread(broadcastReceiver).start();
      if (unicastReceiver != null) {
        new Thread(unicastReceiver).start();
      }

      // The payload is encoded with the platform default charset.
      byte[] buffer = payload.getBytes();

      DatagramPacket packet = new DatagramPacket(buffer, buffer.length, broadcast,
          PROSOFT_DISCOVERY_PORT);

      try {
        // Gives the receiver threads time to reach receive before the broadcast goes out.
        Thread.sleep(100);
        socket.send(packet);
      } catch (IOException | InterruptedException e) {
        sink.error(new ProtocolGatewayException(e, ErrorKey.SOCKET));
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt(); // restore interrupted state
        }
      }
    }

    /**
     * Closing stops the loops and completes the sink; it is registered through onDispose, so it
     * runs once the flux terminates or is cancelled.
     */
    public void close() {
      this.broadcastReceiver.stop();
      if (this.unicastReceiver != null) {
        this.unicastReceiver.stop();
      }
    }
  }

  /**
   * A plain loop that forwards every datagram from one socket into the shared sink until stopped,
   * timed out or failed.
   */
  @AllArgsConstructor
  private static class Receiver implements Runnable {

    private FluxSink<String> sink;
    private DatagramSocket socket;
    private boolean running = false;
    private boolean completeAfterFirstResponse;

    public Receiver(FluxSink<String> sink, int port, int timeout, boolean completeAfterFirstResponse)
        throws IOException {
      this.sink = sink;
      this.completeAfterFirstResponse = completeAfterFirstResponse;
      this.socket = new DatagramSocket(null);

      // The return value is ignored here: this socket binds whether or not port reuse was set.
      setSocketOptions(this.socket, timeout);

      // Binds to the wildcard address on the Requester's port, so broadcast replies on any
      // interface reach it.
      this.socket.bind(new InetSocketAddress(port));
    }

    public Receiver(FluxSink<String> sink, DatagramSocket socket, boolean completeAfterFirstResponse) {
      this.sink = sink;
      this.completeAfterFirstResponse = completeAfterFirstResponse;
      this.socket = socket;
    }

    @Override
    public void run() {

      // The packet is reused for each receive; getLength marks how much of the buffer the current
      // datagram filled.
      DatagramPacket response = new DatagramPacket(new byte[RECEIVE_BUFFER_SIZE], RECEIVE_BUFFER_SIZE);
      running = true;

      try {
        while (running) {
          socket.receive(response);
          // Both receivers of one Requester share the sink, and FluxSink must not be fed from two
          // threads at once.
          synchronized (this.sink) { // allow only one fluxSink#next call in a time.
            this.sink.next(new String(response.getData(), 0, response.getLength()));
            // Non-scan commands expect a single answer, so the first datagram ends the stream.
            if (completeAfterFirstResponse) {
              this.sink.complete();
            }
          }
        }
      } catch (SocketTimeoutException e) {
        this.sink.error(e);
      } catch (IOException e) {
        sink.error(new ProtocolGatewayException(e, ErrorKey.SOCKET));
      }

    }

    /**
     * Closing the socket makes a blocked receive throw, which ends the loop.
     */
    public void stop() {
      this.running = false;
      this.socket.close();
      this.sink.complete();
    }
  }

  /**
   * Returns whether port or address reuse was enabled; the Requester creates the unicast receiver
   * only when it was. Broadcast support is required, and without it the method throws with the
   * list of supported options.
   */
  private static boolean setSocketOptions(DatagramSocket socket, int timeout) throws IOException {
    // The timeout is in ms; a receive waiting longer throws SocketTimeoutException.
    socket.setSoTimeout(timeout);

    Set<SocketOption<?>> availableSocketOptions = socket.supportedOptions();

    if (availableSocketOptions.contains(StandardSocketOptions.SO_BROADCAST)) {
      socket.setBroadcast(true);
    } else {
      throw new SocketException(String.format("Could not set up to broadcast. Available socket options are: %s", String.join(",",
          availableSocketOptions.stream()
          .map((SocketOption::name))
          .toList())));
    }
    // SO_REUSEPORT is preferred and SO_REUSEADDR is the fallback; either lets the broadcast
    // receiver bind to the port the sending socket already holds.
    if (availableSocketOptions.contains(StandardSocketOptions.SO_REUSEPORT)) {
      socket.setOption(StandardSocketOptions.SO_REUSEPORT, true);
    } else if (availableSocketOptions.contains(StandardSocketOptions.SO_REUSEADDR)) {
      socket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
    } else {
      log.warn("Could not set up receiving broadcasts and unicasts.");
      return false;
    }
    return true;
  }

}
