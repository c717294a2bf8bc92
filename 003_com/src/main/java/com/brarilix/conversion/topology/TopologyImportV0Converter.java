package com.brarilix.conversion.topology;

import com.brarilix.conversion.ConversionException;
import com.brarilix.data.topology.v0.TopologyImport;

/**
 * Converts a source model into a topology of the exchange format, schema version 0.
 */
public interface TopologyImportV0Converter<T> {

    TopologyImport convert(T source) throws ConversionException;
}
