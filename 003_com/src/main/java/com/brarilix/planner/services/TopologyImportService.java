/*
 * Declares one operation that imports a TopologyImport value.
 */
package com.brarilix.planner.services;

import com.brarilix.data.topology.v0.TopologyImport;

public interface TopologyImportService {

    void importTopology(TopologyImport locationImport);
}
