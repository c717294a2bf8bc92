/*
 * Calls a remote licensing REST API through Spring WebClient. It reads entitlement details, lists
 * the activations for an entitlement on this machine's lock code, reads one activation, and
 * bulk-activates product keys. Each request builds its URI from getBaseUri, sends basic auth with
 * the fixed user "eId" and the stored password, and turns a 4xx error body into a LicenseException
 * that carries the service's error code. The lock code given at construction ties the instance to
 * one machine, because it is both a query filter and the value bound into new activations. Every
 * method returns a lazy Mono, and nothing is sent until it is subscribed.
 */
package com.brarilix.suite.license;

import com.brarilix.suite.LicenseException;
import com.brarilix.suite.license.controllers.model.ActivateesWrapperDto;
import com.brarilix.suite.license.controllers.model.ActivationAttributeDTO;
import com.brarilix.suite.license.controllers.model.ActivationAttributeWrapper;
import com.brarilix.suite.license.controllers.model.ActivationDetailsWrapper;
import com.brarilix.suite.license.controllers.model.ActivationProductKeyDto;
import com.brarilix.suite.license.controllers.model.ActivationProductKeysWrapperDto;
import com.brarilix.suite.license.controllers.model.ActivationRequestDto;
import com.brarilix.suite.license.controllers.model.ActivationRequestWrapper;
import com.brarilix.suite.license.controllers.model.ActivationResponseWrapper;
import com.brarilix.suite.license.controllers.model.ActivationsWrapper;
import com.brarilix.suite.license.controllers.model.AssociatedAttributeDto;
import com.brarilix.suite.license.controllers.model.CustomerContactDto;
import com.brarilix.suite.license.controllers.model.EntitlementDetailsDto;
import com.brarilix.suite.license.controllers.model.EntitlementDetailsWrapper;
import com.brarilix.suite.license.controllers.model.ErrorResponseWrapperDto;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriBuilder;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

@Slf4j
public class ThalesApiProvider {
    private static final String ACTIVATION_ATTRIBUTE_VALUE_DISK_ID = "DISK_ID";
    private final String ACTIVATIONS_PATH = "activations";
    private final String ADD_ACTIVATION_PATH = "activations/bulkActivate";
    private static final String ENTITLEMENT_PATH = "entitlements";
    private static final String ACTIVATION_ATTRIBUTE_FINGERPRINT = "CLIENT_1_FINGERPRINT";
    private static final String ACTIVATION_ATTRIBUTE_CLIENT_CRITERIA = "CLIENT_1_CRITERIA";
    private static final String ACTIVATION_GROUP_NAME = "LOCKING";
    private static final String DEFAULT_ASSOCIATED_ATTRIBUTE_NAME = "CLIENT_1_INFO";

    private String userName;
    private String password;
    private String baseUrl;
    private String lockCode;
    /**
     * The password becomes the basic-auth secret on every request, and the lock code scopes
     * activation queries and is written into each activation request.
     */
    public ThalesApiProvider(String userName, String password, String lockCode){
        this.userName = userName;
        this.password = password;
        this.lockCode = lockCode;
    }
    /**
     * Returns a new builder on each call, so the path segments that one URI method appends never
     * leak into another. Every URI starts from the scheme, host and path held in Settings.
     */
    static public UriBuilder getBaseUri() {
        return UriComponentsBuilder.newInstance()
                .scheme(Settings.API_SCHEME)
                .host(Settings.API_HOST)
                .path(Settings.API_PATH);
    }
    /**
     * Filters by both lock code and entitlement id, so the listing covers only this machine's
     * activations for that entitlement.
     */
    private URI calcGetActivationsUri(String entitlementId) {
        UriBuilder uriBuilder = getBaseUri();
        uriBuilder = uriBuilder.path(ACTIVATIONS_PATH);
                uriBuilder = uriBuilder.queryParam("lockCode",this.lockCode)
                .queryParam("entId", entitlementId);
        return uriBuilder.build();
    }

    /**
     * Creates a new client for each call and sets up a JSON GET. retrieve() only describes the
     * exchange, and the callers attach their error mapping and body type before it runs.
     */
    private WebClient.ResponseSpec getResponseSpec(URI uri) {
        WebClient webClient = WebClient.create();
        return webClient.get().uri(uri).accept(MediaType.APPLICATION_JSON)
                .headers(httpHeaders -> {
                    httpHeaders.setBasicAuth("eId", password);
                })
                .retrieve();
    }
    /**
     * The id goes into a path segment of the form "aId=<uuid>", and path() joins it to
     * "activations" with one slash.
     */
    private URI calcGetActivationDetailsUri(UUID activationId) {
        UriBuilder uriBuilder = getBaseUri();
        uriBuilder = uriBuilder.path(ACTIVATIONS_PATH);
        uriBuilder = uriBuilder.path("/aId=" + activationId);
        return uriBuilder.build();
    }
    private URI calcAddActivationUri() {
        UriBuilder uriBuilder = getBaseUri();
        uriBuilder = uriBuilder.path(ADD_ACTIVATION_PATH);
        return uriBuilder.build();
    }
    /**
     * Same pattern as the activation lookup: the entitlement id forms the segment "eId=<id>" under
     * "entitlements".
     */
    private URI calcGetEntitlementDetailsUri(String entitlementId) {
        UriBuilder uriBuilder = getBaseUri();
        uriBuilder = uriBuilder.path(ENTITLEMENT_PATH);
        uriBuilder = uriBuilder.path("/eId=" + entitlementId);
        return uriBuilder.build();
    }

    public Mono<EntitlementDetailsWrapper> getEntitlementDetails(String eId) {
        WebClient.ResponseSpec responseSpec = getResponseSpec(calcGetEntitlementDetailsUri(eId));
        responseSpec.bodyToMono(EntitlementDetailsWrapper.class);


        // A 4xx response is decoded as ErrorResponseWrapperDto, and its error code becomes the
        // LicenseException message, which fails the returned Mono. Other error statuses keep
        // WebClient's default handling.
        return responseSpec.onStatus(
                        HttpStatusCode::is4xxClientError,
                        response -> response.bodyToMono(ErrorResponseWrapperDto.class)
                                .map(r -> new LicenseException(String.valueOf(r.getErrorResponse().getErrorCode()))))
                .bodyToMono(EntitlementDetailsWrapper.class);
    }
    /**
     * Same error mapping as getEntitlementDetails. The result holds only activations made under
     * this instance's lock code.
     */
    public Mono<ActivationsWrapper> getActivations(String entitlementId){
        WebClient.ResponseSpec responseSpec = getResponseSpec(calcGetActivationsUri(entitlementId));
        return responseSpec.onStatus(
                        HttpStatusCode::is4xxClientError,
                        response -> response.bodyToMono(ErrorResponseWrapperDto.class)
                                .map(r -> new LicenseException(String.valueOf(r.getErrorResponse().getErrorCode())))

                )
                .bodyToMono(ActivationsWrapper.class);


    }
    public Mono<ActivationDetailsWrapper> getActivationDetails(UUID activationId) {
        WebClient.ResponseSpec responseSpec = getResponseSpec(calcGetActivationDetailsUri(activationId));
        return responseSpec.onStatus(
                        HttpStatusCode::is4xxClientError,
                        response -> response.bodyToMono(ErrorResponseWrapperDto.class)
                                .map(r -> new LicenseException(String.valueOf(r.getErrorResponse().getErrorCode()))))
                .bodyToMono(ActivationDetailsWrapper.class);
    }
    /**
     * Passes null as the installed list, so alreadyActivated is false for every key. Every known,
     * available and unexpired key in the entitlement is then activated.
     */
    public Mono<ActivationResponseWrapper> addActivations(EntitlementDetailsDto entitlement)  {
        return addMissingActivations(entitlement, null);
    }
    /**
     * A null list counts as nothing installed. Matching uses the product name only, so an
     * installed "Brarilix Planner - Free" blocks keys of both its versions.
     */
    Boolean alreadyActivated(List<String> installedProducts, String productName){
        return installedProducts != null && installedProducts.contains(productName);
    }
    /**
     * Picks the entitlement's product keys that may still be activated and posts them all in one
     * bulk activation bound to this lock code. It returns an empty Mono, with no request sent,
     * when no key qualifies.
     */
    public Mono<ActivationResponseWrapper> addMissingActivations(EntitlementDetailsDto entitlement,
                                                                 List<String> installedProducts){
        CustomerContactDto contact = entitlement.getContact();

        // Without a contact, the request carries no activatee.
        String emailId = contact == null ? null :  entitlement.getContact().getEmailId();

        // The filter and map steps run per product key. The result is an immutable list of
        // activation entries, each carrying the key's pkId.
        List<ActivationProductKeyDto> activationProductKeyDtos =entitlement.getProductKeys().getProductKey().stream()
                .filter(p -> {
                    String name =p.getItem().getItemProduct().getProduct().getNameVersion().getName();
                    String version =  p.getItem().getItemProduct().getProduct().getNameVersion().getVersion();
                    // Keys whose name and version match no BrarilixProduct are dropped.
                    Optional<BrarilixProduct> product = Arrays.stream(BrarilixProduct.values()).filter(prod -> prod.getName().equals(name) && prod.getVersion().equals(version)).findFirst();
                    // Stays 0 when there is no end date or the date fails to parse. A key with a
                    // date therefore passes only if it never expires or its parsed end lies in the
                    // future.
                    long endTime = 0;
                    if (p.getExpiry().getEndDate()!=null){
                        // the end date counts until the end of that day
                        try {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            // The appended time makes an end date D count as valid until D
                            // 23:59:59 local time, not until the start of D.
                            endTime = simpleDateFormat.parse(p.getExpiry().getEndDate() +" 23:59:59").getTime();
                        } catch (ParseException e) {
                            log.warn("Could not parse date " + p.getExpiry().getEndDate());
                        }
                    }
                    // A key is kept only if its name is not installed, it has quantity left, it
                    // matches a BrarilixProduct, and it is unexpired. For example, a key with an
                    // available quantity of 0 is dropped even if it never expires.
                    boolean filter = !(alreadyActivated(installedProducts, name)) && p.getAvailableQuantity().intValue() > 0 && product.isPresent() && (p.getExpiry().getNeverExpires() || endTime >=  System.currentTimeMillis());
                    if (!filter){
                        log.debug("Filtered out product "+name+" "+version+" in entitlement");
                    }
                    return filter;
                })
                .map(
                        p -> {
                            ActivationProductKeyDto activationProductKeyDto = new ActivationProductKeyDto();
                            activationProductKeyDto.setActivationComments("");
                            // Requests one unit per selected key, whatever quantity remains.
                            activationProductKeyDto.setActivationQuantity(1);
                            activationProductKeyDto.setPkId(p.getPkId());
                            log.info("Activate pkid "+p.getPkId());
                            return activationProductKeyDto;
                        }
                ).toList();



        // Returning here skips the POST entirely, so subscribers see completion without any value.
        if (activationProductKeyDtos.isEmpty()){
            return Mono.empty();
        }
        ActivateesWrapperDto activateesWrapperDto = new ActivateesWrapperDto();
        if (emailId != null)
            activateesWrapperDto.addActvatee(emailId);

        ActivationProductKeysWrapperDto activationProductKeysWrapperDto = new ActivationProductKeysWrapperDto();
        activationProductKeysWrapperDto.setActivationProductKey(activationProductKeyDtos);
        // The lock code is sent as the associated attribute under CLIENT_1_INFO, nested in the
        // CLIENT_1_CRITERIA attribute whose value is DISK_ID. This binds each new activation to
        // this machine.
        AssociatedAttributeDto associatedAttributeDto = new AssociatedAttributeDto();
        associatedAttributeDto.setName(DEFAULT_ASSOCIATED_ATTRIBUTE_NAME);
        associatedAttributeDto.setValue(this.lockCode);
        ActivationAttributeDTO activationAttributeDTO = new ActivationAttributeDTO();
        activationAttributeDTO.setName(ACTIVATION_ATTRIBUTE_CLIENT_CRITERIA);
        activationAttributeDTO.setHexValue("4");
        activationAttributeDTO.setValue(ACTIVATION_ATTRIBUTE_VALUE_DISK_ID);
        activationAttributeDTO.setAssociatedAttribute(associatedAttributeDto);
        ActivationAttributeWrapper activationAttributeWrapper = new ActivationAttributeWrapper();
        activationAttributeWrapper.getActivationAttribute().add(activationAttributeDTO);
        ActivationRequestDto activationRequestDto = new ActivationRequestDto();
        activationRequestDto.setActivatees(activateesWrapperDto);
        activationRequestDto.setActivationProductKeys(activationProductKeysWrapperDto);
        activationRequestDto.setActivationAttributes(activationAttributeWrapper);
        // Asks the service not to send a notification for this activation.
        activationRequestDto.setSendNotification(false);
        ActivationRequestWrapper activationRequest = new ActivationRequestWrapper();
        activationRequest.setBulkActivation(activationRequestDto);

        // Posts the request to the bulk-activate path with the same basic auth and the same
        // 4xx-to-LicenseException mapping as the GET calls.
        WebClient webClient = WebClient.create();
        return webClient.post().uri(calcAddActivationUri())
                .bodyValue(activationRequest)
                .headers(httpHeaders -> {
                    httpHeaders.setBasicAuth("eId", password);
                })
                .retrieve().onStatus(HttpStatusCode::is4xxClientError,
                        response -> response.bodyToMono(ErrorResponseWrapperDto.class)
                                .map(r -> new LicenseException(String.valueOf(r.getErrorResponse().getErrorCode()))))
                .bodyToMono(ActivationResponseWrapper.class);
    }


}
