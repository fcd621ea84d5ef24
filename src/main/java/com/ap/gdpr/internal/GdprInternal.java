/*
 * Keeps an in-memory registry of SDK agreement and consent type pairs with their current consent
 * status, backed by IConsentTypeStatusCache. registerSdkAgreement seeds each new pair's status
 * from the cache. setUserConsent and fetchRemoteStatuses write new statuses to the cache and then
 * to the registry entry, and setUserConsent also forwards the choice to the agreement.
 * getListForConsentBox and getStatusForConsent read the registry, while verifyConsentBoxRequired
 * uses the geo cache and GeoHelper to decide whether a consent box applies. Pairs are identified
 * by SDK identifier plus consent type id, compared with equals.
 */
package com.ap.gdpr.internal;

import android.content.Context;

import com.ap.gdpr.android.GeoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class GdprInternal {

    /**
     * Status values stored in ConsentTypeStatus; any other value arriving from a remote fetch is
     * normalised to STATUS_UNDEFINED.
     */
    public static final int STATUS_UNDEFINED = 0;
    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_DECLINED = 2;

    /**
     * Holds one entry per SDK identifier and consent type id pair, because registerSdkAgreement
     * skips pairs that are already present.
     */
    private List<RegisteredConsentType> registeredAgreements = new ArrayList<>();
    /**
     * Must be set, by a constructor or setConsentTypeStatusCache, before statuses are registered
     * or updated, since those methods call it without a null check.
     */
    private IConsentTypeStatusCache consentTypeStatusCache;
    /**
     * Optional; when it is null, verifyConsentBoxRequired returns without calling the verifier.
     */
    private IGeoStatusCache geoStatusCache;

    /**
     * Leaves both caches null, so setConsentTypeStatusCache must supply the consent cache before
     * use.
     */
    @Deprecated
    public GdprInternal(){

    }

    public GdprInternal(IConsentTypeStatusCache consentTypeStatusCache){
        this.consentTypeStatusCache = consentTypeStatusCache;
    }

    public GdprInternal(IConsentTypeStatusCache consentTypeStatusCache, IGeoStatusCache geoStatusCache){
        this.consentTypeStatusCache = consentTypeStatusCache;
        this.geoStatusCache = geoStatusCache;
    }

    /**
     * Compares identifiers with equals rather than object identity, so a new agreement object with
     * an identifier already registered counts as present.
     */
    private boolean checkExistsOfConsentType(ISdkAgreement sdkAgreement, IAgreementConsentType consentType){
        for(RegisteredConsentType check: registeredAgreements){
            if(check.getAgreement().getSdkIdentifier().equals(sdkAgreement.getSdkIdentifier()) &&
                    check.getConsentType().getConsentTypeId().equals(consentType.getConsentTypeId())){
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the persistent cache first and the in-memory entry second, so both agree afterwards;
     * for example, a remote status of 5 is stored as STATUS_UNDEFINED. The cast requires an entry
     * produced by this class.
     */
    private void updateStatusFor(IRegisteredConsentType consentTypeRegistered, int status){
        RegisteredConsentType type = (RegisteredConsentType)consentTypeRegistered;
        IAgreementConsentType consentType = consentTypeRegistered.getConsentType();
        if(status != STATUS_ACCEPTED && status != STATUS_DECLINED){
            status = STATUS_UNDEFINED;
        }
        ConsentTypeStatus consentTypeStatus = new ConsentTypeStatus(consentType, status);
        consentTypeStatusCache.putConsentTypeStatus(type.getAgreement(), consentTypeStatus);
        type.updateConsentTypeStatus(consentTypeStatus);
    }

    /**
     * Passes a copy, so the list the fetch iterates is not the live registry.
     */
    public void fetchRemoteStatuses(long timeout, TimeUnit timeUnit) throws TimeoutException{
        fetchRemoteStatuses(new ArrayList<IRegisteredConsentType>(registeredAgreements), timeout, timeUnit);
    }

    /**
     * Starts one remote fetch per entry and blocks the caller until every listener has reported or
     * the timeout elapses; a latch sized to the list counts the callbacks, and an empty list
     * returns at once. Statuses already delivered stay applied after a timeout, and late callbacks
     * still update their entries. An interrupt is rethrown as an unchecked RuntimeException, and
     * each element must be a RegisteredConsentType or the cast fails.
     */
    public void fetchRemoteStatuses(List<IRegisteredConsentType> typesToRefetch, long timeout, TimeUnit timeUnit) throws TimeoutException{
        final CountDownLatch countDownLatch = new CountDownLatch(typesToRefetch.size());
        for(IRegisteredConsentType type : typesToRefetch) {
            final RegisteredConsentType consent = (RegisteredConsentType)type;
            consent.getAgreement().fetchRemoteStatus(consent.getConsentType(), new IOnRemoteStatusListener() {
                @Override
                public void onStatusUpdated(int status) {
                    updateStatusFor(consent, status);
                    countDownLatch.countDown();
                }
            });
        }
        try {
            // await returns false when the count has not reached zero in time, for example when
            // only 2 of 3 callbacks arrived.
            if(!countDownLatch.await(timeout, timeUnit)){
                throw new TimeoutException();
            }
        }
        catch(InterruptedException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Selects the entries that are neither accepted nor declined, which are the ones a consent box
     * should ask about; each entry's status object must not be null.
     */
    public List<IRegisteredConsentType> getListForConsentBox(){
        List<IRegisteredConsentType> toReturn = new ArrayList<>();
        for(RegisteredConsentType check: registeredAgreements){
            if(check.getConsentTypeStatus().getStatus() == STATUS_UNDEFINED){
                toReturn.add(check);
            }
        }
        return toReturn;
    }

    /**
     * Returns the status of the first matching entry, or null when the pair was never registered.
     */
    public IConsentTypeStatus getStatusForConsent(String sdkIdentifier, String consentTypeIdentifier){
        for(RegisteredConsentType check: registeredAgreements){
            if(check.getAgreement().getSdkIdentifier().equals(sdkIdentifier) &&
                    check.getConsentType().getConsentTypeId().equals(consentTypeIdentifier)){
                return check.getConsentTypeStatus();
            }
        }
        return null;
    }

    /**
     * Returns statuses only for newly added pairs, so registering the same agreement a second time
     * yields an empty array. Each new pair starts with whatever status the consent cache returns.
     */
    public IConsentTypeStatus[] registerSdkAgreement(ISdkAgreement sdkAgreement){
        IAgreementConsentType[] consentTypes = sdkAgreement.getConsentTypes();
        List<IConsentTypeStatus> toReturn = new ArrayList<>();
        for(IAgreementConsentType consentType : consentTypes){
            if(!checkExistsOfConsentType(sdkAgreement, consentType)) {
                IConsentTypeStatus status = consentTypeStatusCache.getConsentTypeStatus(sdkAgreement, consentType);
                registeredAgreements.add(new RegisteredConsentType(sdkAgreement, consentType, status));
                toReturn.add(status);
            }
        }
        return toReturn.toArray(new IConsentTypeStatus[0]);
    }

    /**
     * Sets the cache only when none is present; a later call, or a call after a constructor that
     * took a cache, is ignored.
     */
    @Deprecated
    public void setConsentTypeStatusCache(IConsentTypeStatusCache consentTypeStatusCache){
        if(this.consentTypeStatusCache == null){
            this.consentTypeStatusCache = consentTypeStatusCache;
        }
    }

    /**
     * Throws IllegalArgumentException for implementations this class did not create. The status
     * goes to the cache, then to the entry, then to the agreement, so if the agreement throws, the
     * local status has already changed.
     */
    public void setUserConsent(IRegisteredConsentType consentTypeRegistered, long consentDateTimeInMillis, boolean accepted){
        if(!(consentTypeRegistered instanceof RegisteredConsentType)){
            throw new IllegalArgumentException();
        }
        RegisteredConsentType type = (RegisteredConsentType)consentTypeRegistered;
        IAgreementConsentType consentType = type.getConsentType();
        int consentState = accepted ? STATUS_ACCEPTED : STATUS_DECLINED;
        ConsentTypeStatus consentTypeStatus = new ConsentTypeStatus(consentType, consentState);

        consentTypeStatusCache.putConsentTypeStatus(type.getAgreement(), consentTypeStatus);
        type.updateConsentTypeStatus(consentTypeStatus);
        type.getAgreement().setUserConsent(consentTypeRegistered.getConsentType(), consentDateTimeInMillis, accepted);
    }

    /**
     * Removes every entry whose SDK identifier matches; the i-- after a removal re-checks the
     * index the next element shifted into, so adjacent matches are not skipped.
     */
    public void unregisterSdkAgreement(ISdkAgreement sdkAgreement){
        for(int i = 0; i < registeredAgreements.size(); i++){
            if(registeredAgreements.get(i).getAgreement().getSdkIdentifier().equals(sdkAgreement.getSdkIdentifier())){
                registeredAgreements.remove(i);
                i--;
            }
        }
    }

    /**
     * Calls at most one verifier method, either synchronously on a cached EU or non-EU answer or
     * later from GeoHelper's callback. Returns silently when the verifier or the geo cache is
     * null.
     */
    public void verifyConsentBoxRequired(final IConsentBoxIsApplicableVerifier consentBoxVerifier){
        if(consentBoxVerifier == null){
            return;
        }
        if(geoStatusCache == null){
            return;
        }
        if(geoStatusCache.getGeoStatus() == GeoHelper.COUNTRY_EU){
            consentBoxVerifier.consentApplicable();
            return;
        }
        if(geoStatusCache.getGeoStatus() == GeoHelper.COUNTRY_NON_EU){
            consentBoxVerifier.consentNotRequired();
            return;
        }
        Context context = consentBoxVerifier.getContext();
        GeoHelper.getInstance().fetchLocationAndSaveResultToCache(context, geoStatusCache, new GeoHelper.ICountryDetect() {
            @Override
            public void locationDetected(int countryCode) {
                // Any result other than COUNTRY_EU, including COUNTRY_UNKNOWN after a failed
                // lookup, is treated as not requiring consent.
                if(countryCode == GeoHelper.COUNTRY_EU){
                    consentBoxVerifier.consentApplicable();
                }
                else{
                    consentBoxVerifier.consentNotRequired();
                }
            }
        });
    }

    /**
     * Mutable registry entry whose status is replaced only through updateConsentTypeStatus, called
     * from the enclosing class.
     */
    final static class RegisteredConsentType implements IRegisteredConsentType{

        private ISdkAgreement agreement;
        private IAgreementConsentType consentType;
        private IConsentTypeStatus consentTypeStatus;

        private RegisteredConsentType(ISdkAgreement agreement, IAgreementConsentType consentType, IConsentTypeStatus consentTypeStatus){
            this.agreement = agreement;
            this.consentType = consentType;
            this.consentTypeStatus = consentTypeStatus;
        }

        @Override
        public IAgreementConsentType getConsentType() {
            return consentType;
        }

        private IConsentTypeStatus getConsentTypeStatus(){
            return consentTypeStatus;
        }

        private void updateConsentTypeStatus(IConsentTypeStatus consentTypeStatus){
            this.consentTypeStatus = consentTypeStatus;
        }

        ISdkAgreement getAgreement() {
            return agreement;
        }
    }

}
