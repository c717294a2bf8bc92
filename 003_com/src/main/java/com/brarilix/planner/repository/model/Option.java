package com.brarilix.planner.repository.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One segment of a product's order code: where it starts, how long it is and its place in the
 * order.
 */
@NoArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "Option")
public class Option {

    @Id
    private String optionId;

    @ManyToOne
    @JoinColumn(name = "productId")
    private Product productId;

    @Column(name = "optionName")
    private String optionName;

    @Column(name = "optionSequence")
    private Integer optionSequence;

    @Column(name = "optionLength")
    private Integer optionLength;

    @Column(name = "optionStartPosition")
    private Integer optionStartPosition;

}
