/*
 * Lets Jackson read and write the Request hierarchy using each request's protocol string as its
 * type id. Writing takes the id straight from getProtocol; reading maps the id through a fixed
 * switch to one of five Request subtypes, specialized from the base type Jackson passed to init.
 * Jackson must call init before typeFromId, since the base type is needed there.
 */
package com.brarilix.southbound.gateway.protocol;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.brarilix.southbound.gateway.protocol.hidiscovery.HiDiscoveryRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.icmp.IcmpRequest;
import com.brarilix.southbound.gateway.protocol.prosoft.ProsoftRequest;
import com.brarilix.southbound.gateway.protocol.sql.SqlRequest;

import lombok.NoArgsConstructor;

/**
 * Custom type id resolver for {@link Request} object hierarchy. This resolver
 * uses the protocol of each request as its type id, eg http.
 */
@NoArgsConstructor
class RequestIdResolver implements TypeIdResolver {
    /**
     * Set once by init and used in typeFromId to build the concrete subtype.
     */
    private JavaType superType;

    public void init(JavaType baseType) {
        superType = baseType;
    }

    public String idFromValue(Object value) {
        return idFromValueAndType(value, value.getClass());
    }

    public String idFromValueAndType(Object value, Class<?> suggestedType) {
        // The suggested type is ignored; only the request's protocol counts.
        return ((Request) value).getProtocol();
    }

    public String idFromBaseType() {
        return null;
    }

    public JavaType typeFromId(DatabindContext context, String id) {
        Class<?> subType;

        // Matching is exact, so "icmp" gives IcmpRequest while "ICMP" falls to the default.
        switch (id) {
            case "hidiscovery":
                subType = HiDiscoveryRequest.class;
                break;
            case "http":
                subType = HttpRequest.class;
                break;
            case "sql":
                subType = SqlRequest.class;
                break;
            case "prosoft":
                subType = ProsoftRequest.class;
                break;
            case "icmp":
                subType = IcmpRequest.class;
                break;
            default:
                // A null result leaves the unknown id for Jackson to handle.
                return null;
        }

        return context.constructSpecializedType(superType, subType);
    }

    public String getDescForKnownTypeIds() {
        return null;
    }

    public JsonTypeInfo.Id getMechanism() {
        // Ids are logical names, not class names.
        return JsonTypeInfo.Id.NAME;
    }
}
