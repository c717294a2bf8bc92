/*
 * Derived facts of an IPv4 subnet: mask, broadcast address and host range. RangeDto splits an
 * address into network and host parts and gives bounds and count.
 */
package com.brarilix.planner.controllers.model.subnet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubnetInfoDto {
    private String networkAddress;
    private int prefix;
    private String mask;
    private String broadcastAddress;
    private RangeDto hostRange;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RangeDto {
        private String networkPart;
        private String hostPart;
        private String lower;
        private String upper;
        /**
         * The count is a long because host counts for short prefixes exceed int's range.
         */
        private long count;
    }
}
