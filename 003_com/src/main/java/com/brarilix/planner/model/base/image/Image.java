/*
 * Image model holding a content string and an edit flag; equals and hashCode delegate unchanged to
 * BaseId.
 */
package com.brarilix.planner.model.base.image;

import com.brarilix.planner.model.base.BaseId;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Image extends BaseId {

    String content;
    Boolean canBeEdited;

    public Image() {
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
