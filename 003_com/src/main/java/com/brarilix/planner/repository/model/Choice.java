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
 * One value an option of a product may take: its code in the order code and its name.
 */
@NoArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "Choice")
public class Choice {

    @Id
    private String choiceId;

    @ManyToOne
    @JoinColumn(name = "productId")
    private Product productId;

    @ManyToOne
    @JoinColumn(name = "optionId")
    private Option optionId;

    @Column(name = "choiceName")
    private String choiceName;

    @Column(name = "choiceCode")
    private String choiceCode;

    @Column(name = "choiceStatus")
    private String choiceStatus;

}
