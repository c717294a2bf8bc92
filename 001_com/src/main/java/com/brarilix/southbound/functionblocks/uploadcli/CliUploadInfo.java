package com.brarilix.southbound.functionblocks.uploadcli;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.Data;

import reactor.core.publisher.Flux;

/**
 * A CLI script to upload: its file name and its content.
 */
@Data
@AllArgsConstructor
public class CliUploadInfo {
  private String fileName;
  private Flux<ByteBuffer> content;
}
