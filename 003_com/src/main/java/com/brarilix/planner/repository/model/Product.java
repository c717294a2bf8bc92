/*
 * Maps Product table rows to a JPA entity keyed by a string id, with Lombok generating both
 * constructors, getters and setters.
 */
package com.brarilix.planner.repository.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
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
@Table(name = "Product")
public class Product {

	/**
	 * No generation strategy, so callers must set productId before persisting.
	 */
	@Id
	private String productId;

	@Column(name = "productName")
	private String productName;

	@Lob
	@Column(name = "productDescription")
	private String productDescription;

	/**
	 * The field is named prefix but maps to column productPrefix, so accessors are getPrefix and
	 * setPrefix.
	 */
	@Column(name = "productPrefix")
	private String prefix;

	@Column(name = "codeStructure")
	private String codeStructure;

}
