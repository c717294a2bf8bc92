/*
 * Manages locally installed licenses through the licensing library's ApplicationContext and turns
 * them into a License of known features and releasable modules. Construction creates the context
 * directory named by LSERVRC, builds the context and loads the current license. Every later
 * install or uninstall ends by rebuilding the shared license field through retrieveLicense, which
 * walks license indices until the library throws. Online activation in addLicense chains
 * ThalesApiProvider calls for an entitlement id and installs each returned key, while
 * installLicenseFromKey installs newline-separated keys without a server. Failures reach callers
 * as LicenseException through a MonoSink or are only logged, and the context is disposed when the
 * Spring context closes.
 */
package com.brarilix.suite.license;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.brarilix.suite.LicenseException;
import com.brarilix.suite.license.controllers.model.ActivationDetails;
import com.brarilix.suite.license.controllers.model.ActivationDetailsWrapper;
import com.brarilix.suite.license.controllers.model.ActivationDto;
import com.brarilix.suite.license.controllers.model.ActivationResponseWrapper;
import com.brarilix.suite.license.controllers.model.ActivationsWrapper;
import com.brarilix.suite.license.controllers.model.EntitlementDetailsWrapper;
import com.brarilix.suite.license.controllers.model.LicenseKeyDto;
import com.brarilix.suite.license.persistence.Persistence;
import com.brarilix.suite.license.xml.feature.FeatureInfo;
import com.brarilix.suite.license.xml.licenseinfo.LicenseInfo;
import com.brarilix.suite.license.xml.licenseinfo.LicenseScope;
import com.brarilix.suite.license.xml.lockcode.LockCodeInfo;
import com.brarilix.suite.license.xml.lockcode.LockCodeScope;
import com.brarilix.suite.license.xml.uninstall.UninstallData;
import com.fenrora.licensing.ApplicationContext;
import com.fenrora.licensing.Attribute;
import com.fenrora.licensing.LicensingAPI;
import com.fenrora.licensing.LicensingConstants;
import com.fenrora.licensing.LicensingException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

@Slf4j
@Component
public class LicenseProviderImpl implements LicenseProvider {

    /**
     * Snapshot of installed licenses; starts empty and is replaced by a new retrieveLicense result
     * after each change, so a caller still holding an earlier instance from getLicense keeps the
     * old data.
     */
    private License license = new License();
    /**
     * Kept only so destroy can dispose it; set together with applicationContext in initialize.
     */
    private Attribute attribute;
    /**
     * Null until initialize succeeds; every query, install and uninstall in this class goes
     * through it.
     */
    private ApplicationContext applicationContext;
    /**
     * Query text passed to getInfo by getFingerprintXML in place of a library query constant.
     */
    private static final String FINGERPRINT_QUERY = "<?xml version=\"1.0\"?>\n" +
            "            <sentinelQuery query=\"fingerprintInfo\" version=\"1.1\">\n" +
            "            <rawValue>Yes</rawValue>\n" +
            "            </sentinelQuery>\n";
    /**
     * Shared by every serialize and parse step; getFeatureInfo disables FAIL_ON_UNKNOWN_PROPERTIES
     * on it, and that setting then stays for all later reads, including license and lock-code
     * replies.
     */
    XmlMapper xmlMapper = new XmlMapper();

    /**
     * The declaration flag is set before anything is serialized, so every request scope written by
     * xmlMapper carries an XML declaration; then the context directory is created and initialize
     * builds the context and loads the license.
     */
    public LicenseProviderImpl() {
        this.xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
        createContextDir();
        initialize();
    }

    public License getLicense() {
        return license;
    }

    private void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    /**
     * The context is assigned before loading because retrieveLicense queries through
     * applicationContext; any earlier license snapshot is replaced.
     */
    void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        license = retrieveLicense();
    }

    /**
     * Builds a new License instead of editing the field, so callers decide when to swap it in;
     * features read before a failure are still returned.
     */
    private License retrieveLicense() {
        License lic = new License();
        try {
            // The loop has no normal exit: it ends only when getLicenseInfo throws, and the
            // features collected up to that index are kept.
            for (int index = 0; index < Integer.MAX_VALUE; index++) {
                LicenseInfo.Feature licenseInfo = getLicenseInfo(index);
                validateAndAddFeatures(licenseInfo, lic);
            }
        } catch (LicensingException e) {
            // Status 210010 ends the walk without a warning; any other status is logged, and in
            // both cases the collected features are returned.
            if (e.getStatusCode() != 210010) {
                log.warn("Exception while loading license", e);
            }
        } catch (UnsupportedEncodingException | JsonProcessingException e) {
            log.warn("Exception while loading license", e);
        }
        return lic;
    }

    /**
     * Maps the features installed under one entitlement id to product names for
     * addMissingActivations. Example: features Planner-Free, Planner-Essentials and Explorer-Free
     * give the Essentials and Explorer-Free product names; Planner-Essentials alone gives nothing,
     * because the planner product is only added when Planner-Free is present.
     */
    private List<String> getInstalledProducts(String eId) {

        List<String> featuresList = new ArrayList<>();
        // GET list of installed features
        try {
            // Walks indices like retrieveLicense but ignores every kind of exception, so a failure
            // at any index simply truncates the list.
            for (int index = 0; index < Integer.MAX_VALUE; index++) {
                LicenseInfo.Feature licenseInfo = getLicenseInfo(index);
                if (licenseInfo.getEid().equals(eId)) {
                    featuresList.add(licenseInfo.getFeatureName());
                }
            }
        } catch (Exception ignored) { // iteration ends when no license exists at the index
        }

        List<String> installedProducts = new ArrayList<>();

        // Add main feature (BundleFeature)
        if (featuresList.contains("Planner-Free")) {
            // Only one planner product is added: Essentials takes precedence over Free when both
            // features are installed.
            installedProducts.add(featuresList.contains("Planner-Essentials") ?
                    BrarilixProduct.BRARILIX_PLANNER_ESSENTIALS.getName() :
                    BrarilixProduct.BRARILIX_PLANNER_FREE.getName());
        }

        // Add Free Explorer feature
        if (featuresList.contains("Explorer-Free")) {
            installedProducts.add(BrarilixProduct.BRARILIX_EXPLORER_FREE.getName());
        }

        return installedProducts;
    }

    /**
     * A feature is matched only when both name and version agree with a BrarilixFeature; unmatched
     * features leave no trace. Matched ones are always recorded in the license data, even if not
     * yet valid or expired, but only currently valid ones contribute modules.
     */
    private void validateAndAddFeatures(LicenseInfo.Feature feature, License lic) {
        log.debug("Validating license info from file " + feature.getLicenseStorage());
        String name = feature.getFeatureName();
        String version = feature.getFeatureVersion();
        Optional<BrarilixFeature> optProduct = Arrays.stream(BrarilixFeature.values()).filter(p -> p.getLicenseKey().equals(name) && p.getVersion().equals(version)).findFirst();
        if (optProduct.isEmpty()) {
            log.debug("found license for feature " + name + " version " + version + " but did not found a matching brarilixFeature");
            return;
        }
        BrarilixFeature brarilixFeature = optProduct.get();
        feature.getLicType();
        feature.getLicenseState();
        String vendorInfo = feature.getVendorInfo();
        feature.getPlainVendorInfo();
        String eid = feature.getEid();
        String licenseHash = feature.getLicenseHash();
        long birthTime = feature.getBirthTime();
        long deathTime = feature.getDeathTime();
        // Birth and death times from the library are compared in seconds, so the clock is scaled
        // down here; they are scaled back to milliseconds when stored in LicenseData.
        long currentTime = System.currentTimeMillis() / 1000;
        // A death time of -1 is never treated as expired. Example: deathTime 1000 and currentTime
        // 1001 give expired; deathTime -1 with any clock gives not expired.
        boolean featureExpired = deathTime != -1 && currentTime > deathTime;
        // Recorded before the validity checks, so LicenseData also holds not-yet-valid and expired
        // entries; a deathTime of -1 is stored as -1000.
        lic.getLicenseData().add(
                new License.LicenseData(name, version, birthTime * 1000, deathTime * 1000, eid, licenseHash, vendorInfo, featureExpired)
        );

        if (currentTime < birthTime) {
            log.info("license for feature " + name + " version " + version + " is not yet valid");
            return;
        }
        if (featureExpired) {
            log.info("license for feature " + name + " version " + version + " is expired");
            return;
        }
        // Only modules flagged releasable are added to the license.
        Arrays.stream(brarilixFeature.getModules()).forEach(m -> {
            if (m.isReleasable()) {
                lic.getModules().add(m);
            }
        });
    }


    /**
     * Serializes a scope naming the index, asks the context for the latest license-info query at
     * that index and parses the reply into a feature; any exception here is what ends the callers'
     * index loops.
     */
    private LicenseInfo.Feature getLicenseInfo(int index) throws JsonProcessingException, UnsupportedEncodingException, LicensingException {
        LicenseScope licenseScope = new LicenseScope();
        licenseScope.getFeature().setIndex(index);
        String scopeLicenseInfo = xmlMapper.writeValueAsString(licenseScope);
        String licenseInfoXml = applicationContext.getInfo(scopeLicenseInfo, LicensingConstants.SNTL_QUERY_LICENSE_INFO_LATEST);
        LicenseInfo licenseInfo = xmlMapper.readValue(licenseInfoXml, LicenseInfo.class);
        return licenseInfo.getFeature();
    }

    @Override
    public void delete() {
        // Null selects every entry, so all installed licenses are uninstalled before the reload.
        delete(null);
        license = retrieveLicense();
    }

    /**
     * Null returns the live collection of the current license, not a copy; any other id returns a
     * new list filtered on eid.
     */
    private Collection<License.LicenseData> getLicenseData(String eId) {
        if (eId == null) {
            return license.getLicenseData();
        }
        return license.getLicenseData().stream().filter(licenseData -> eId.equals(licenseData.getEid())).collect(Collectors.toList());
    }

    @Override
    public void delete(String eId) {
        // Uninstalls in passes: after each pass the license is reloaded and the loop repeats while
        // any entry for the id remains, so entries still present after a reload are tried again.
        for (Collection<License.LicenseData> licenses = getLicenseData(eId); !licenses.isEmpty(); licenses = getLicenseData(eId)) {
            for (License.LicenseData licenseData : licenses) {
                String h = licenseData.getLicenseHash();
                UninstallData uninstallData = new UninstallData();
                uninstallData.setLicenseHash(h);
                try {
                    // Each license is identified to uninstall only by its hash, wrapped in
                    // UninstallData XML.
                    applicationContext.uninstall(xmlMapper.writeValueAsString(uninstallData));
                } catch (LicensingException e) {
                    // Status 210140 is logged at info; other LicensingException statuses pass
                    // without a log, and if that license is still installed the next pass tries it
                    // again.
                    if (e.getStatusCode() == 210140) {
                        log.info("Tried to uninstall non-existent license");
                    }
                } catch (UnsupportedEncodingException | JsonProcessingException e) {
                    log.warn("Exception while uninstalling a license", e);
                }
            }
            license = retrieveLicense();
        }
    }

    /**
     * A LicenseException passes through unchanged so its key reaches the caller; anything else is
     * wrapped as COULD_NOT_GET_ENTITLEMENT with the original cause kept.
     */
    void handleEntitlementError(Throwable e, MonoSink<License> sink) {
        log.error("could not get entitlement", e);
        if (e instanceof LicenseException ex) {
            log.error("Thales error code: " + ex.getKey());
            sink.error(e);
        } else {
            sink.error(new LicenseException(LicenseErrorMessages.COULD_NOT_GET_ENTITLEMENT.getKey(), LicenseErrorMessages.COULD_NOT_GET_ENTITLEMENT.getMessage(), e));
        }
    }

    /**
     * Same pass-through-or-wrap rule as handleEntitlementError, with COULD_NOT_GET_ACTIVATIONS as
     * the fallback key.
     */
    private void handleGetActivationError(Throwable e, MonoSink<License> sink) {
        log.error("could not get activations", e);
        if (e instanceof LicenseException ex) {
            log.error("Thales error code: " + ex.getKey());
            sink.error(e);
        } else {
            sink.error(new LicenseException(LicenseErrorMessages.COULD_NOT_GET_ACTIVATIONS.getKey(), LicenseErrorMessages.COULD_NOT_GET_ACTIVATIONS.getMessage(), e));
        }
    }


    /**
     * Same pass-through-or-wrap rule as handleEntitlementError, with COULD_NOT_ADD_ACTIVATIONS as
     * the fallback key.
     */
    private void handleAddActivationError(Throwable e, MonoSink<License> sink) {
        log.error("could not add activation", e);
        if (e instanceof LicenseException ex) {
            log.error("Thales error code: " + ex.getKey());
            sink.error(e);
        } else {
            sink.error(new LicenseException(LicenseErrorMessages.COULD_NOT_ADD_ACTIVATIONS.getKey(), LicenseErrorMessages.COULD_NOT_ADD_ACTIVATIONS.getMessage(), e));
        }
    }

    public Mono<License> addLicense(String eid) {
        // Work starts only when the returned Mono is subscribed; the inner pipelines are
        // subscribed by hand and report success or failure only through this sink.
        return Mono.create(sink -> {

            // Read before any remote call; when the lock code cannot be obtained the sink fails
            // with NO_LOCK_CODE and nothing else runs.
            Optional<String> optLockCode = getLockCode();

            // Written from the doOnNext install step and read in doOnComplete; atomics let the
            // lambdas update them. installedFeatures counts successful installs, lastFailureStatus
            // keeps only the most recent library status, with 0 meaning no failure.
            AtomicInteger installedFeatures = new AtomicInteger(0);
            AtomicInteger lastFailureStatus = new AtomicInteger(0);

            if (optLockCode.isEmpty()) {
                sink.error(new LicenseException(LicenseErrorMessages.NO_LOCK_CODE.getKey(), LicenseErrorMessages.NO_LOCK_CODE.getMessage()));
                return;
            }
            String lockCode = optLockCode.get();

            ThalesApiProvider thalesApiProvider = new ThalesApiProvider("eid", eid, lockCode);

            // Entitlement details come first; the licensed product count they carry decides below
            // whether activations are created or downloaded.
            thalesApiProvider
                    .getEntitlementDetails(eid)
                    .doOnError(e -> {
                        handleEntitlementError(e, sink);
                    })
                    .map(EntitlementDetailsWrapper::getEntitlement)
                    .flatMap(entitlementDetailsDto -> {
                                // This activation pipeline is subscribed on its own, so its keys,
                                // errors and completion reach the caller only through the sink.
                                thalesApiProvider
                                        .getActivations(eid)
                                        .doOnError(e -> handleGetActivationError(e, sink))
                                        .map(ActivationsWrapper::getActivations)
                                        .flatMapMany(activation -> {
                                            // Fewer activations than licensed products means new
                                            // activations are requested for this id's installed
                                            // products; otherwise the existing ones are
                                            // downloaded. Example: 1 activation against a count of
                                            // 2 takes the first branch, 2 against 2 the second.
                                            if (activation.getCount() < entitlementDetailsDto.getLicensedProductCount()) {
                                                log.info("activations need to be created");
                                                return thalesApiProvider
                                                        .addMissingActivations(entitlementDetailsDto, getInstalledProducts(eid))
                                                        .doOnError(e -> {
                                                            handleAddActivationError(e, sink);
                                                        })
                                                        .switchIfEmpty(Mono.error(new LicenseException(LicenseErrorMessages.NO_AVAILABLE_PRODUCTS.getKey(), LicenseErrorMessages.NO_AVAILABLE_PRODUCTS.getMessage())))
                                                        .doOnError(e -> {
                                                            log.error("could not activate entitlement", e);
                                                            sink.error(e);
                                                        })
                                                        .map(ActivationResponseWrapper::getActivations)
                                                        .flatMapIterable(activationResponse -> {
                                                            log.info("activated " + activationResponse.getCount() + " products");
                                                            // A response with zero activations throws
                                                            // ACTIVATION_FAILED from inside the mapping, which
                                                            // the following doOnError forwards to the sink.
                                                            if (activationResponse.getCount() > 0) {
                                                                return activationResponse.getActivation();
                                                            } else {
                                                                log.warn("activated count is 0");
                                                                throw new LicenseException(LicenseErrorMessages.ACTIVATION_FAILED.getKey(), LicenseErrorMessages.ACTIVATION_FAILED.getMessage());
                                                            }
                                                        })
                                                        .doOnError(sink::error)
                                                        .map(ActivationDetails::getLicenseKeys)
                                                        .flatMapIterable(ActivationDetails.LicenseKeyDtoWrapper::getLicenseKeys)
                                                        .map(LicenseKeyDto::getKey);
                                            } else {
                                                log.info("Found an activation -> download");
                                                // Each activation id is resolved to its details and
                                                // flattened to plain key strings, the same shape the
                                                // activation-creating branch produces.
                                                return Flux.fromIterable(activation.getActivationList())
                                                        .map(ActivationDto::getAId)
                                                        .flatMap(thalesApiProvider::getActivationDetails)
                                                        .doOnError(e -> {
                                                            log.error("could not get activations", e);
                                                            if (e instanceof LicenseException ex) {
                                                                log.error("Thales error code: " + ex.getKey());
                                                                sink.error(e);
                                                            } else {
                                                                sink.error(new LicenseException(LicenseErrorMessages.COULD_NOT_GET_ACTIVATIONS.getKey(), LicenseErrorMessages.COULD_NOT_GET_ACTIVATIONS.getMessage(), e));
                                                            }
                                                        })
                                                        .map(ActivationDetailsWrapper::getActivation)
                                                        .map(ActivationDetails::getLicenseKeys)
                                                        .flatMapIterable(ActivationDetails.LicenseKeyDtoWrapper::getLicenseKeys)
                                                        .map(LicenseKeyDto::getKey);
                                            }
                                        })
                                        .doOnNext(licenseKey -> {
                                            // Keys are installed one by one as they arrive; a
                                            // failure is recorded but does not stop the stream, so
                                            // later keys are still tried.
                                            try {
                                                applicationContext.install(licenseKey, null);
                                                installedFeatures.incrementAndGet();
                                            } catch (LicensingException e) {
                                                int statusCode = e.getStatusCode();
                                                // Overwritten by each failure, so only the last
                                                // status decides the error raised at completion;
                                                // encoding and other exceptions never set it.
                                                lastFailureStatus.set(statusCode);
                                                switch (statusCode) {
                                                    case 210092 ->
                                                            {
                                                                log.warn("Tried to install an invalid license", e);
                                                                // An invalid key fails the sink at once; the other
                                                                // statuses are only logged here and judged in
                                                                // doOnComplete.
                                                                sink.error(new LicenseException(LicenseErrorMessages.INVALID_LICENSE.getKey(), LicenseErrorMessages.INVALID_LICENSE.getMessage(), e));
                                                            }
                                                    case 210093 -> log.info("Tried to install a license that is already installed");
                                                    case 214109 -> log.warn("Tried to install an expired license", e);
                                                    default -> log.warn("Exception while installing a license", e);
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                log.warn("Exception while installing a license", e);
                                            } catch (Exception e) {
                                                log.warn("Unknown Error", e);
                                            }
                                        })
                                        .doOnComplete(() -> {

                                            // Any recorded failure turns completion into an error
                                            // even if other keys installed. Example: key one
                                            // installs, key two fails with 210093, so the sink
                                            // gets DUPLICATE_KEY with BAD_REQUEST.
                                            if (lastFailureStatus.get() != 0) {
                                                String errorKey;
                                                String errorMessage;
                                                HttpStatus status;
                                                switch (lastFailureStatus.get()) {
                                                    case 210093 -> {
                                                        errorKey = LicenseErrorMessages.DUPLICATE_KEY.getKey();
                                                        errorMessage = LicenseErrorMessages.DUPLICATE_KEY.getMessage();
                                                        status = HttpStatus.BAD_REQUEST;
                                                    }
                                                    case 214109 -> {
                                                        errorKey = LicenseErrorMessages.EXPIRED_LICENSE.getKey();
                                                        errorMessage = LicenseErrorMessages.EXPIRED_LICENSE.getMessage();
                                                        status = HttpStatus.BAD_REQUEST;
                                                    }
                                                    default -> {
                                                        errorKey = LicenseErrorMessages.UNKNOWN_ERROR.getKey();
                                                        errorMessage = LicenseErrorMessages.UNKNOWN_ERROR.getMessage();
                                                        status = HttpStatus.INTERNAL_SERVER_ERROR;
                                                    }
                                                }

                                                sink.error(new LicenseException(errorKey, errorMessage, status));
                                                return;
                                            }
                                            // Reached only without a recorded failure; the license
                                            // is reloaded so the emitted value includes the newly
                                            // installed keys.
                                            license = retrieveLicense();
                                            sink.success(license);
                                        }).subscribe();
                                return null;
                            }
                    ).subscribe();
        });
    }

    /**
     * Asks the context for lock-code info with the selector shown and returns its value; any
     * library, encoding or parse failure yields empty, which addLicense turns into NO_LOCK_CODE
     * and getFingerprint into an empty string.
     */
    private Optional<String> getLockCode() {
        try {
            LockCodeScope lockCodeScope = new LockCodeScope();
            lockCodeScope.setLockSelector("0x4");
            String scopeLockCodeInfo = xmlMapper.writeValueAsString(lockCodeScope);
            String lockCodeInfoXml = applicationContext.getInfo(scopeLockCodeInfo, LicensingConstants.SNTL_QUERY_LOCK_CODE_INFO_LATEST);
            LockCodeInfo lockCodeInfo = xmlMapper.readValue(lockCodeInfoXml, LockCodeInfo.class);
            return Optional.of(lockCodeInfo.getLockCode().getValue());
        } catch (UnsupportedEncodingException | LicensingException | JsonProcessingException e) {
            log.error("could not obtain lock code", e);
            return Optional.empty();
        }
    }

    /**
     * Creates the parent directory of the file path held in the LSERVRC environment variable when
     * it is missing; nothing happens when the variable is unset or empty.
     */
    private void createContextDir() {
        try {
            String contextPath = System.getenv("LSERVRC");
            if (contextPath != null && !contextPath.isEmpty()) {
                File contextFile = new File(contextPath);
                // A path with no parent makes getParent return null and this File constructor
                // throw, which the catch below logs.
                File contextDir = new File(contextFile.getParent());
                if (!contextDir.exists()) {
                    contextDir.mkdirs();
                }
            }
        } catch (Exception e) {
            log.error("Failed to create context directory", e);
        }
    }

    @Override
    public void initialize() {
        try {
            // Does nothing once applicationContext is set, so calls after a successful start are
            // no-ops; after a failure it stays null and a later call tries again.
            if (applicationContext == null) {
                // Native library names for Windows and Unix are set as system properties before
                // the context is constructed.
                System.setProperty("sntl.licensing.win.library.name","lsapi");
                System.setProperty("sntl.licgenparser.win.library.name","lsdcod");
                System.setProperty("sntl.licensing.unix.library.name","lssrv");
                System.setProperty("sntl.licgenparser.unix.library.name","decod");
                // The attribute is built first because the context takes it at construction; it is
                // kept so destroy can dispose it.
                Attribute attr = new Attribute();
                attr.set("appcontext_contact_server", "no-net");
                if ("tenant.prod.sentinelcloud.example".contains(".dev.")) {
                    attr.set("appcontext_control_remote_session", "allow-terminal-allow-rdp");
                }
                ApplicationContext appContext = new ApplicationContext(attr);

                setAttribute(attr);
                // Setting the context also loads the license, so after a successful initialize the
                // license field is already filled.
                setApplicationContext(appContext);

            }
        } catch (LicensingException e) {
            // Status 210164 gets its own message; both branches only log, leaving
            // applicationContext null.
            if (e.getStatusCode() == 210164) {
                log.error("Could not instanciate Thales application context because persistence is not initialized", e);
            } else {
                log.error("Could not instantiate Thales application context", e);
            }
        } catch (UnsupportedEncodingException e) {
            log.error("Could not instantiate Thales application context", e);
        }
    }

    /**
     * Runs when the Spring context closes; the attribute is disposed before the context, and null
     * fields are skipped.
     */
    @EventListener(classes = ContextClosedEvent.class)
    public void destroy() {
        log.info("Cleaning up Licensing API");
        try {
            if (attribute != null) {
                attribute.dispose();
            }
            if (applicationContext != null) {
                applicationContext.dispose();
            }
        } catch (LicensingException e) {
            log.debug("Exception while destroying licensing context", e);
        } finally {
            // Global library cleanup runs even when disposing throws.
            LicensingAPI.cleanup();
        }

    }

    /**
     * Serializes a lock-code scope and sends it with FINGERPRINT_QUERY, returning the raw reply;
     * any failure is logged and an empty string is returned.
     */
    private String getFingerprintXML() {
        try {
            LockCodeScope fingerPrintInfoScope = new LockCodeScope();
            // gets the fingerprint - equivalent of Lock code
            fingerPrintInfoScope.setLockSelector("0X3fff");
            fingerPrintInfoScope.setLockSelector("0X4");

            String scopeXML = xmlMapper.writeValueAsString(fingerPrintInfoScope);
            return applicationContext.getInfo(scopeXML, FINGERPRINT_QUERY);
        } catch (Exception e) {
            log.error("Error generating fingerprint XML!", e);
        }
        return "";
    }

    @Override
    public String getFingerprint() {
        // Returns the lock code itself, or an empty string when it cannot be read.
        return getLockCode().orElse("");
    }

    @Override
    public String getFingerprintAsXML() {
        String fingerPrintXML = getFingerprintXML();
        return fingerPrintXML;
    }


    /**
     * Maps library status codes to LicenseException keys for the offline install path; each listed
     * status fails the sink, and unlisted statuses become UNKNOWN_ERROR.
     */
    void handleOfflineInstallationException(LicensingException e, MonoSink<License> sink) {
        int statusCode = e.getStatusCode();
        switch (statusCode) {
            case 210092 -> {
                log.warn("Tried to install an invalid license", e);
                sink.error(new LicenseException(LicenseErrorMessages.INVALID_LICENSE.getKey(), LicenseErrorMessages.INVALID_LICENSE.getMessage(), e));
            }
            case 210093 -> {
                log.info("Tried to install a license that is already installed");
                sink.error(new LicenseException(LicenseErrorMessages.DUPLICATE_KEY.getKey(), LicenseErrorMessages.DUPLICATE_KEY.getMessage(), e));
            }
            case 210150 -> {
                log.warn("Invalid Lock Code", e);
                sink.error(new LicenseException(LicenseErrorMessages.INVALID_LOCK_CODE.getKey(), LicenseErrorMessages.INVALID_LOCK_CODE.getMessage(), e));
            }
            case 214109 -> {
                log.warn("Tried to install an expired license", e);
                sink.error(new LicenseException(LicenseErrorMessages.EXPIRED_LICENSE.getKey(), LicenseErrorMessages.EXPIRED_LICENSE.getMessage(), e));
            }
            default -> {
                log.warn("Exception while installing a license", e);
                sink.error(new LicenseException(LicenseErrorMessages.UNKNOWN_ERROR.getKey(), LicenseErrorMessages.UNKNOWN_ERROR.getMessage(), e));
            }
        }
    }
    /**
     * Fails the sink with INVALID_LICENSE and returns false for a null parse result or a feature
     * name FeatureNames does not contain; callers must stop on false because the sink is already
     * completed.
     */
    boolean validateFeature(FeatureInfo featureInfo,MonoSink<License> sink ) {
        if (featureInfo == null || !FeatureNames.contains(featureInfo.getFeature().getFeatureName())) {
            sink.error(new LicenseException(LicenseErrorMessages.INVALID_LICENSE.getKey(), LicenseErrorMessages.INVALID_LICENSE.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Parses the key through Persistence into XML and maps it to FeatureInfo; any failure is
     * logged and gives null, which validateFeature rejects.
     */
    FeatureInfo getFeatureInfo(String licenseKey) {
        Persistence p = new Persistence();
        String xml;
        try {
            xml = p.parseKey(licenseKey);
            xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            return xmlMapper.readValue(xml, FeatureInfo.class);
        } catch (Exception e) {
            log.error("Failed to parse key", e);
        }
        return null;
    }

    /**
     * The first installed license is read at call time, before subscription, only to choose the
     * log message for a new install versus a modification.
     */
    public Mono<License> installLicenseFromKey(String licenseKey) {
        String installedEId = null;
        try {
            installedEId = getLicenseInfo(0).getEid();
            log.info("Modifying / Upgrading a license from key");
        } catch (Exception e) {
            log.info("installing new license from key!");
        }
        AtomicReference <String> newEId = new AtomicReference<>();
        String lastInstalledEId = installedEId;
        return Mono.create(sink -> {
            try {
                // Each line is one key, validated and then installed after trimming; the first
                // validation failure or non-duplicate install error ends the call, leaving keys
                // installed earlier in place.
                String[] productKeys = licenseKey.split("\n");

                LicensingException alreadyInstalledException = null;
                int installedCount = 0;
                for (String productKey : productKeys) {
                    try {
                        FeatureInfo featureInfo = getFeatureInfo(productKey);
                        if (!validateFeature(featureInfo,sink)) return;

                        // we reached here so there is no errors / exception occurred -> it is either valid or already installed
                        applicationContext.install(productKey.trim(), null);
                        newEId.set(featureInfo.getFeature().getEid());
                        installedCount++;

                    } catch (LicensingException e) {
                        // eating the exception since we want to lazy check only at the end if this is a modification / upgrade

                        if (e.getStatusCode() != 210093) {

                            // if the key is not "already installed" we report error and close the sink
                            handleOfflineInstallationException(e, sink);
                            return;
                        } else {
                            // we got a "key is already installed" error -> happens when we already have the installed one
                            alreadyInstalledException = e;
                            installedCount++;
                        }
                    }
                }

                // installedCount includes duplicates. Example: two entries were installed before
                // and three keys are given, one new and two duplicates, so installedCount 3
                // exceeds 2 and the result is success; with no earlier entries the same input
                // reports DUPLICATE_KEY.
                if (alreadyInstalledException != null) {
                    // this check if any key that was not installed before was installed ->
                    // then we can't report error since we returned new installed ones
                    int oldInstalledCount = license.getLicenseData().size();
                    // we broadcast success only if we installed new keys
                    if (installedCount > oldInstalledCount && oldInstalledCount > 0) {
                        license = retrieveLicense();
                        sink.success(license);

                    } else {
                        // If we reached here then all features are already installed
                        log.info("Tried to install a license that is already installed");
                        sink.error(new LicenseException(LicenseErrorMessages.DUPLICATE_KEY.getKey(), LicenseErrorMessages.DUPLICATE_KEY.getMessage(), alreadyInstalledException));

                    }
                }
                // all installation success, update the licence will all the new features and subscribe to success
                license = retrieveLicense();
                sink.success(license);

            } catch (UnsupportedEncodingException e) {
                // Encoding failures become UNKNOWN_ERROR with their own message; other exceptions
                // are only logged and the sink is not completed from here.
                sink.error(new LicenseException(LicenseErrorMessages.UNKNOWN_ERROR.getKey(), "Unsupported format!", e));
            } catch (Exception e) {
                log.warn("Unknown Error", e);
            }
        });
    }

    @Override
    public UriBuilder getBaseUri() {
        // Delegates to the static base URI of ThalesApiProvider.
        return ThalesApiProvider.getBaseUri();
    }


}
