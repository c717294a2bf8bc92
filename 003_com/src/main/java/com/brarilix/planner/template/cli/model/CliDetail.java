/*
 * A CLI text with its template type, identified through BaseId. Equality also compares content and
 * type, while the hash comes from BaseId alone.
 */
package com.brarilix.planner.template.cli.model;

import com.brarilix.planner.model.base.BaseId;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class CliDetail extends BaseId {
    private String content;
    private TemplateType type;

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Requires the same runtime class, equal BaseId state, equal content and the same enum
     * constant. hashCode uses only the BaseId part, so objects that differ only in content share a
     * hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            }
            CliDetail cliDetail = (CliDetail) o;
            return Objects.equals(content, cliDetail.content) && type == cliDetail.type;
        }
        return false;
    }
}
