/*
 * Joins the file part's data buffers into one, copies it into a byte array, and sends the base64
 * text with the file name and the unsigned-firmware flag through uploadfirmware.set; the reply is
 * dropped.
 */
package com.brarilix.southbound.functionblocks.uploadfirmware;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.functionblocks.FunctionBlockSupport;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Uploads a firmware image; the content travels base64-encoded.
 */
@Component
public class UploadFirmwareFunctionBlock {

  private final FunctionBlockSupport support;

  public UploadFirmwareFunctionBlock(@Autowired FunctionBlockSupport support) {
    this.support = support;
  }

  public Mono<Void> setData(UUID deviceId, FirmwareDto dto) {
    // join waits for the whole file, so the image is held fully in memory before the call.
    return DataBufferUtils.join(dto.getFile().content())
        .map(buffer -> {
          byte[] bytes = new byte[buffer.readableByteCount()];
          buffer.read(bytes);
          // The joined buffer is released right after copying; without this a pooled buffer would
          // not be returned to its pool.
          DataBufferUtils.release(buffer);
          return bytes;
        })
        .flatMap(bytes -> support.jsonRpc(deviceId, "uploadfirmware.set",
            Map.of("fileName", dto.getFile().filename(), "content", Base64.getEncoder().encodeToString(bytes),
                "allowUnsignedFirmware", dto.isAllowUnsignedFirmware()),
            ErrorKey.UPLOAD_FIRMWARE_FAILED))
        .then();
  }
}
