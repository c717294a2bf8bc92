/*
 * Collects the script's byte buffers into one array, encodes it and sends it with the file name
 * through uploadcli.set. The call starts only once the whole content has arrived, and the reply is
 * dropped.
 */
package com.brarilix.southbound.functionblocks.uploadcli;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Uploads a CLI script, which the device runs; the content travels base64-encoded.
 */
@Component
public class UploadCLIFunctionBlock {

  private final FunctionBlockSupport support;

  public UploadCLIFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<Void> setData(UUID deviceId, CLIDto dto) {
    var info = dto.getCliUploadInfo();
    return info.getContent()
        .reduce(new ByteArrayOutputStream(), (out, buffer) -> {
          byte[] bytes = new byte[buffer.remaining()];
          // duplicate() copies the bytes without moving the original buffer's position, so the
          // incoming buffers stay unread.
          buffer.duplicate().get(bytes);
          out.writeBytes(bytes);
          return out;
        })
        .flatMap(out -> support.jsonRpc(deviceId, "uploadcli.set",
            Map.of("fileName", info.getFileName(), "content", Base64.getEncoder().encodeToString(out.toByteArray())),
            ErrorKey.UPLOAD_CLI_SCRIPT_FAILED))
        .then();
  }
}
