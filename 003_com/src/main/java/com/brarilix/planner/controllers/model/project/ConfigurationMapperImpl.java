/*
 * Spring component implementing the configuration mapping. A null configuration gives null.
 * Otherwise the content comes from the interface's default joining method, and the id, name,
 * device name and IPv4 address are copied into the builder.
 */
package com.brarilix.planner.controllers.model.project;

import com.brarilix.planner.model.base.Configuration;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationMapperImpl implements ConfigurationMapper {

    @Override
    public ConfigurationDto toConfigurationDto(Configuration configuration) {
        if ( configuration == null ) {
            return null;
        }

        ConfigurationDto.ConfigurationDtoBuilder configurationDto = ConfigurationDto.builder();

        configurationDto.content( map( configuration.getCommands() ) );
        configurationDto.id( configuration.getId() );
        configurationDto.name( configuration.getName() );
        configurationDto.deviceName( configuration.getDeviceName() );
        configurationDto.ipV4Address( configuration.getIpV4Address() );

        return configurationDto.build();
    }
}
