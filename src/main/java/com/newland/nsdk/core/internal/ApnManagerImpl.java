/*
 * Exposes APN management on top of the platform's ApnUtils telephony helper through one
 * process-wide instance that owns a single ApnUtils. Each public operation first runs
 * ApiPreconditions.check, then calls the helper and maps between the SDK's APNProfile and the
 * platform's ApnEntity field by field. Any exception from the helper is printed and rethrown as
 * NSDKException carrying the original message. Boolean flags cross the boundary as the strings "1"
 * and "0".
 */
package com.newland.nsdk.core.internal;

import android.content.Context;
import android.newland.telephony.ApnEntity;
import android.newland.telephony.ApnUtils;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.exception.NSDKIllegalParameterException;
import com.newland.nsdk.core.api.internal.apnmanager.APNManager;
import com.newland.nsdk.core.api.internal.apnmanager.APNProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ApnManagerImpl implements APNManager {
    /**
     * Holds the lazily created singleton; reads on the fast path need no lock, while creation
     * happens under the class lock in getInstance.
     */
    private static final AtomicReference<ApnManagerImpl> instanceRef = new AtomicReference<>();

    private final ApnUtils apnUtils;

    private ApnManagerImpl(Context context) {
        apnUtils = new ApnUtils(context);
    }

    /**
     * Double-checked creation: the reference is read once without the lock and again inside it, so
     * two racing first callers cannot both construct an instance. Only the first call's context is
     * used; contexts passed later are ignored.
     */
    public static ApnManagerImpl getInstance(Context context) {
        ApnManagerImpl instance = instanceRef.get();
        if (instance == null) {
            synchronized (ApnManagerImpl.class) {
                instance = instanceRef.get();
                if (instance == null) {
                    // The application context keeps the long-lived singleton from holding a
                    // shorter-lived context; a null context is passed through to ApnUtils as null.
                    instance = new ApnManagerImpl(context != null ? context.getApplicationContext() : null);
                    instanceRef.set(instance);
                }
            }
        }
        return instance;
    }

    @Override
    public int add(APNProfile apn) throws NSDKException {
        // Shared precondition check run before every API call
        ApiPreconditions.check();
        // Rejected before any mapping, so a null profile never reaches the helper.
        if (apn == null) {
            throw new NSDKIllegalParameterException("apn is null");
        }
        ApnEntity entry = new ApnEntity();
        entry.setId(apn.getID());
        entry.setName(apn.getName());
        entry.setApn(apn.getAPN());
        entry.setProxy(apn.getProxy());
        entry.setPort(apn.getPort());
        entry.setMmsProxy(apn.getMMSProxy());
        entry.setMmsPort(apn.getMMSPort());
        entry.setServer(apn.getServer());
        entry.setUser(apn.getUser());
        entry.setPassword(apn.getPassword());
        entry.setMmsc(apn.getMMSC());
        entry.setMcc(apn.getMCC());
        entry.setMnc(apn.getMNC());
        entry.setNumeric(apn.getNumberic());
        entry.setAuthType(apn.getAuthType());
        entry.setType(apn.getType());
        entry.setProtocol(apn.getProtocol());
        entry.setRoamingProtocol(apn.getRoamingProtocol());
        // Flags are encoded as "1" or "0"; toProfile decodes them, treating only an exact "1" as
        // true.
        entry.setCurrent(apn.isCurrent() ? "1" : "0");
        entry.setCarrierEnabled(apn.isCarrierEnabled() ? "1" : "0");
        entry.setBearer(apn.getBearer());
        entry.setMvnoType(apn.getMVNOType());
        entry.setMvnoMatchData(apn.getMVNOMatchData());
        entry.setPppNumber(apn.getPPPNumber());
        entry.setReadOnly(apn.getReadOnly());
        try {
            // Returns whatever value addNewApn yields, unchanged; a checked or runtime failure
            // from the helper surfaces as NSDKException.
            return apnUtils.addNewApn(entry);
        } catch (Exception e) {
            e.printStackTrace();
            throw new NSDKException("Failed to add APN: " + e.getMessage());
        }
    }

    @Override
    public List<APNProfile> getAllAPNs() throws NSDKException {
        ApiPreconditions.check();
        List<ApnEntity> entityApnList;
        try {
            entityApnList = apnUtils.getAllApnList();
        } catch (Exception e) {
            e.printStackTrace();
            throw new NSDKException("Failed to get all APN list: " + e.getMessage());
        }
        List<APNProfile> profileList = new ArrayList<>();
        // A null or empty result from the helper gives an empty, non-null list. An entity that
        // toProfile cannot convert is added as a null element rather than skipped.
        if (entityApnList != null && !entityApnList.isEmpty()) {
            for (ApnEntity entity : entityApnList) {
                profileList.add(toProfile(entity));
            }
        }
        return profileList;
    }

    @Override
    public List<APNProfile> getCurrentAPNs() throws NSDKException {
        ApiPreconditions.check();
        List<ApnEntity> entityApnList;
        try {
            entityApnList = apnUtils.getCurrentApnList();
        } catch (Exception e) {
            e.printStackTrace();
            throw new NSDKException("Failed to get current APN list: " + e.getMessage());
        }
        List<APNProfile> profileList = new ArrayList<>();
        if (entityApnList != null && !entityApnList.isEmpty()) {
            for (ApnEntity entity : entityApnList) {
                profileList.add(toProfile(entity));
            }
        }
        return profileList;
    }

    @Override
    public APNProfile getDefault() throws NSDKException {
        ApiPreconditions.check();
        ApnEntity entity;
        try {
            entity = apnUtils.getPreferApn();
        } catch (Exception e) {
            e.printStackTrace();
            throw new NSDKException("Failed to get default APN: " + e.getMessage());
        }
        // Returns null when the helper reports no preferred APN.
        return entity != null ? toProfile(entity) : null;
    }

    @Override
    public void remove(int id) throws NSDKException {
        ApiPreconditions.check();
        try {
            // A false result throws inside the try, so the catch below rewraps it; for id 5 the
            // final message reads "Failed to remove APN: Failed to remove APN: 5".
            if (!apnUtils.removeApn(id)) {
                throw new NSDKException("Failed to remove APN: " + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NSDKException("Failed to remove APN: " + e.getMessage());
        }
    }

    @Override
    public void setDefault(int id) throws NSDKException {
        ApiPreconditions.check();
        try {
            // Only a negative result counts as failure; zero or positive is accepted. As in
            // remove, the thrown exception is caught and rewrapped by the catch below, doubling
            // the message prefix.
            if (apnUtils.setDefault(id) < 0) {
                throw new NSDKException("Failed to set default APN: " + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NSDKException("Failed to set default APN: " + e.getMessage());
        }
    }

    /**
     * Copies every entity field onto a new profile. Returns null for a null entity, and also when
     * any getter or setter throws, after printing the stack trace, so callers can receive null for
     * a non-null entity.
     */
    private static APNProfile toProfile(ApnEntity entity) {
        if (entity == null) return null;
        try {
            APNProfile profile = new APNProfile();
            profile.setID(entity.getId());
            profile.setName(entity.getName());
            profile.setAPN(entity.getApn());
            profile.setProxy(entity.getProxy());
            profile.setPort(entity.getPort());
            profile.setMMSProxy(entity.getMmsProxy());
            profile.setMMSPort(entity.getMmsPort());
            profile.setServer(entity.getServer());
            profile.setUser(entity.getUser());
            profile.setPassword(entity.getPassword());
            profile.setMMSC(entity.getMmsc());
            profile.setMCC(entity.getMcc());
            profile.setMNC(entity.getMnc());
            profile.setNumberic(entity.getNumeric());
            profile.setAuthType(entity.getAuthType());
            profile.setType(entity.getType());
            profile.setProtocol(entity.getProtocol());
            profile.setRoamingProtocol(entity.getRoamingProtocol());
            // Any value other than exactly "1", including null, "true" or "0", reads as false.
            profile.setCurrent("1".equals(entity.getCurrent()));
            profile.setCarrierEnabled("1".equals(entity.getCarrierEnabled()));
            profile.setBearer(entity.getBearer());
            profile.setMVNOType(entity.getMvnoType());
            profile.setMVNOMatchData(entity.getMvnoMatchData());
            profile.setPPPNumber(entity.getPppNumber());
            profile.setReadOnly(entity.getReadOnly());
            return profile;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
