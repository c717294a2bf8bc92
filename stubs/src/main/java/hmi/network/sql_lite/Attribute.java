// Stand-in for the outside hmi device library (hmi.network.sql_lite.Attribute): a result column,
// named by its alias (label), with its java.sql.Types type.
package hmi.network.sql_lite;

import lombok.Getter;

@Getter
public class Attribute {

    private final String alias;
    private int type;

    private Attribute(String alias) {
        this.alias = alias;
    }

    public static Attribute createFromAlias(String alias) {
        return new Attribute(alias);
    }

    public Attribute setType(int type) {
        this.type = type;
        return this;
    }
}
