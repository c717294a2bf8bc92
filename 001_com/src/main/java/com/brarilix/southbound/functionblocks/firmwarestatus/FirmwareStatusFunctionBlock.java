package com.brarilix.southbound.functionblocks.firmwarestatus;

import org.springframework.stereotype.Component;

/**
 * The firmware status of a device; nothing reads it yet.
 */
@Component
public class FirmwareStatusFunctionBlock {
}
