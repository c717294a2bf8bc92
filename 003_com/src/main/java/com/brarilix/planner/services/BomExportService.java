/*
 * Declares one export that writes into a caller-supplied stream and may throw IOException.
 */
package com.brarilix.planner.services;

import java.io.IOException;
import java.io.OutputStream;

public interface BomExportService {

    void generateBomExport(OutputStream out) throws IOException;

}
