/*
 * Entity for the BlackList table: a generated id, the owning product, and the embedded OptionList
 * that OptionListSpecifications.matches compares against a code's options.
 */
package com.brarilix.planner.repository.model;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An option combination of a product that is not orderable, laid out like WhiteList.
 */
@NoArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "BlackList")
public class BlackList {

    /**
     * IDENTITY lets the database assign the id on insert, so it is null until the row is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Integer id;

    /**
     * Holds the Product entity despite its name. Specifications reach it through the productId
     * attribute.
     */
    @ManyToOne
    @JoinColumn(name = "productId")
    Product productId;

    @Embedded
    OptionList optionList;

}
