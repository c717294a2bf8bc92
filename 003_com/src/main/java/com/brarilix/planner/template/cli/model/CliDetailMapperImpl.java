/*
 * Copies id, content and type field by field between CliDetail and its DTO, in both directions.
 * Null input gives null output.
 */
package com.brarilix.planner.template.cli.model;

import org.springframework.stereotype.Component;

@Component
public class CliDetailMapperImpl implements CliDetailMapper {

    @Override
    public CliDetailDto toCliDetailDto(CliDetail cliDetail) {
        // Null in gives null out, so callers mapping an absent detail must handle a null result.
        if (cliDetail == null) {
            return null;
        }
        CliDetailDto cliDetailDto = new CliDetailDto();
        cliDetailDto.setId( cliDetail.getId() );
        cliDetailDto.setContent( cliDetail.getContent() );
        cliDetailDto.setType( cliDetail.getType() );
        return cliDetailDto;
    }

    @Override
    public CliDetail toCliDetail(CliDetailDto cliDetailDto) {
        if ( cliDetailDto == null ) {
            return null;
        }
        CliDetail cliDetail = new CliDetail();
        cliDetail.setId( cliDetailDto.getId() );
        cliDetail.setContent( cliDetailDto.getContent() );
        cliDetail.setType( cliDetailDto.getType() );
        return cliDetail;
    }
}
