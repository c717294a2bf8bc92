/*
 * Maps the WhiteList table, where each row links one Product through a foreign key to an embedded
 * OptionList stored in the same row.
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

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "WhiteList")
public class WhiteList {

    /**
     * IDENTITY leaves key assignment to the database on insert, so id stays null until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Integer id;

    /**
     * Despite its name, this field holds the whole Product entity; many whitelist rows may
     * reference one product.
     */
    @ManyToOne
    @JoinColumn(name = "productId")
    Product productId;

    @Embedded
    OptionList optionList;

}
