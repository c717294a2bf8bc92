/*
 * MapStruct generates a Spring bean implementing this, copying License properties into a
 * LicenseDto by matching names.
 */
package com.brarilix.suite.license.controllers;

import com.brarilix.suite.license.License;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface LicenseMapper {

  LicenseDto toLicenseDto(License license);
}
