/*
 * Holds a matrix id and up to twenty-five option strings, each mapped to its own column; WhiteList
 * embeds it, so these columns sit in the WhiteList row. Lombok generates accessors, equals,
 * hashCode and toString over all fields.
 */
package com.brarilix.planner.repository.model;

import jakarta.persistence.Column;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OptionList {
    /**
     * A primitive int, so an unset matrixId reads as 0 rather than null, unlike the option fields.
     */
    @Column(name = "matrixId")
    public int matrixId;
    /**
     * Option fields default to null, so unused slots stay empty.
     */
    @Column(name = "option1")
    String option1;
    @Column(name = "option2")
    String option2;
    @Column(name = "option3")
    String option3;
    @Column(name = "option4")
    String option4;
    @Column(name = "option5")
    String option5;
    @Column(name = "option6")
    String option6;
    @Column(name = "option7")
    String option7;
    @Column(name = "option8")
    String option8;
    @Column(name = "option9")
    String option9;
    @Column(name = "option10")
    String option10;
    @Column(name = "option11")
    String option11;
    @Column(name = "option12")
    String option12;
    @Column(name = "option13")
    String option13;
    @Column(name = "option14")
    String option14;
    @Column(name = "option15")
    String option15;
    @Column(name = "option16")
    String option16;
    @Column(name = "option17")
    String option17;
    @Column(name = "option18")
    String option18;
    @Column(name = "option19")
    String option19;
    @Column(name = "option20")
    String option20;
    @Column(name = "option21")
    String option21;
    @Column(name = "option22")
    String option22;
    @Column(name = "option23")
    String option23;
    @Column(name = "option24")
    String option24;
    @Column(name = "option25")
    String option25;

}
