package com.brarilix.planner.model.base.product;

import com.google.common.collect.Sets;
import com.brarilix.planner.controllers.model.topology.CharacteristicDto;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.data.util.Pair;

/**
 * Equality combines ProductInfo's equality, which uses only productId, with this class's
 * characteristics and portData.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class Product extends ProductInfo {

  Map<String, Set<CharacteristicDto.ValueDto>> characteristics;
  List<ProductPortData> portData;
  public Map<String, ProductPortData> getPortMap() {
    // Each port group expands to one "module/index" key per index, start and end included. For
    // example, module 2 with range 1..3 gives "2/1", "2/2" and "2/3", all mapped to the same
    // group. Collectors.toMap throws on a duplicate key, so overlapping ranges in one module fail.
    // Null portData yields an empty map.
    return Optional.ofNullable(portData).stream().flatMap(Collection::stream).flatMap(p->
      IntStream.rangeClosed(
        p.getPortRange().getStart(), p.getPortRange().getEnd())
        .mapToObj(idx-> Pair.of("%s/%s".formatted(p.getPortRange().getModule(),idx), p))
        ).collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
  }
  /**
   * A null type or speed, or a null or empty medium set, disables that filter. Medium matches on
   * any overlap. Speed matches when the port's speed index is not above the requested one.
   */
  public boolean hasPorts(PortSpeed speed, Set<PortMedium> medium, PortType type) {
    return Optional.ofNullable(portData).stream().flatMap(Collection::stream).filter(p->type==null || type == p.getPortType())
      .filter(p->medium==null || medium.isEmpty() || !Sets.intersection(p.getLinkMedium(),medium).isEmpty())
      .filter(p->speed==null || speed.getSpeedIndex()>=p.getLinkSpeed().getSpeedIndex())
      .findFirst()
      .isPresent();
  }
  /**
   * Retrieves a set of port identifiers that match the specified port speeds.
   * <p>
   * The port identifiers are returned in a format "module/index", representing each port within the product's module.
   * </p>
   *
   * @param speeds The port speeds to filter ports by.
   * @return A set of port identifiers matching the specified port speeds.
   */
  public Set<String> getPortsBySpeed(PortSpeed ...speeds) {
    // No speeds, or a null array, selects every port. Set.of rejects duplicate or null speeds with
    // an exception.
    return Optional.ofNullable(portData).stream().flatMap(Collection::stream)
      .filter(p->speeds==null || speeds.length==0 || Set.of(speeds).contains(p.getLinkSpeed()))
      .flatMap(p->IntStream.rangeClosed(p.getPortRange().getStart(), p.getPortRange().getEnd()).mapToObj(idx-> "%s/%s".formatted(p.getPortRange().getModule(),idx)))
      .collect(Collectors.toSet());
  }
  /**
   * Retrieves a set of port identifiers that match the specified port types.
   * <p>
   * The port identifiers are returned in a format "module/index", representing each port within the product's module.
   * </p>
   *
   * @param types The port types to filter ports by.
   * @return A set of port identifiers matching the specified port types.
   */
  public Set<String> getPortsByTypes(PortType ...types) {
    // Unlike the speed and medium variants, an empty array matches nothing. Only a null array, or
    // a single null element, selects every port.
    return Optional.ofNullable(portData).stream().flatMap(Collection::stream)
      .filter(p->types==null || (types.length==1 && types[0]==null) || Set.of(types).contains(p.getPortType()))
      .flatMap(p->IntStream.rangeClosed(p.getPortRange().getStart(), p.getPortRange().getEnd()).mapToObj(idx-> "%s/%s".formatted(p.getPortRange().getModule(),idx)))
      .collect(Collectors.toSet());
  }
  /**
   * Retrieves a set of port identifiers that match the specified port mediums.
   * <p>
   * The port identifiers are returned in a format "module/index", representing each port within the product's module.
   * </p>
   *
   * @param mediums The port mediums to filter ports by.
   * @return A set of port identifiers whose ports support all the specified port mediums.
   */
  public Set<String> getPortsByMedium(PortMedium...mediums) {
    // A port group must support every requested medium, not just one as in hasPorts. Set.of
    // rejects duplicates and nulls.
    return Optional.ofNullable(portData).stream().flatMap(Collection::stream)
      .filter(p->mediums==null || mediums.length==0 || p.getLinkMedium().containsAll(Set.of(mediums)))
      .flatMap(p->IntStream.rangeClosed(p.getPortRange().getStart(), p.getPortRange().getEnd()).mapToObj(idx-> "%s/%s".formatted(p.getPortRange().getModule(),idx)))
      .collect(Collectors.toSet());
  }

  /**
   * Retrieves the Supported {@link PortMedium} of the product.
   * <p>
   * This method streams the product's port data to extract the supported port mediums, flattens them into a single stream,
   * and collects them into a set.
   * </p>
   *
   * @return A set of {@link PortMedium} values representing the supported port mediums.
   */
  public Set<PortMedium> getSupportedPortMedium() {
     // Union of mediums over all port groups; repeats collapse in the set.
     return Optional.ofNullable(portData).stream().flatMap(Collection::stream).map(ProductPortData::getLinkMedium)
       .flatMap(Collection::stream)
       .collect(Collectors.toSet());
  }

  /**
   * Retrieves the PortSpec
   * @param idx Current port indexer
   * @return PortSpec when module/port id matches
   */
  public Optional<PortSpec> getPortSpec(String idx) {
    // idx must be "module/port" with numeric parts. A missing "/" or a non-numeric part throws
    // instead of returning empty.
    String[] split = idx.split("/");
    int module = Integer.parseInt(split[0]);
    int port = Integer.parseInt(split[1]);

    // The first group of that module whose inclusive range holds the port wins. Its single speed
    // is wrapped in a one-element set.
    return portData.stream().filter(d-> d.portRange.getModule()==module && d.portRange.getStart() <= port && port <= d.portRange.getEnd())
      .findFirst().map(d->new PortSpec(idx, module, port, d.getLinkMedium(), Set.of(d.getLinkSpeed()), d.getPortType()) );

  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class PortSpec {
    private String idx;
    private Integer module;
    private Integer port;
    private Set<PortMedium> medium;
    private Set<PortSpeed> speed;
    private PortType type;
  }

  /**
   * Returns info about ports
   * @return info about ports
   */
  public String getPortRange() {
      // One "module/min-max" entry per module, joined by ", ". Gaps are hidden: ranges 1..4 and
      // 9..12 in module 1 give "1/1-12". Module order follows the grouping map and is not sorted.
      return Optional.ofNullable(portData).stream().flatMap(Collection::stream)
        .collect(Collectors.groupingBy(p->p.getPortRange().getModule()))
        .entrySet().stream()
        .map(e->{
          Optional<Integer> min = e.getValue().stream()
            .min(Comparator.comparingInt(p -> p.getPortRange().getStart()))
            .map(p -> p.getPortRange().getStart());
          Optional<Integer> max = e.getValue().stream()
            .max(Comparator.comparingInt(p -> p.getPortRange().getEnd()))
            .map(p -> p.getPortRange().getEnd());
      // Each group holds at least one port group, so the 0 fallbacks are not reached.
      return "%s/%s-%s".formatted(e.getKey(), min.orElse(0), max.orElse(0));
    }).collect(Collectors.joining(", "));
  }
}
