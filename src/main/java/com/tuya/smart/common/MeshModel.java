package com.tuya.smart.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses write with writeFields and read back through the Parcel constructor. Both must keep
 * the same field order.
 */
public abstract class MeshModel implements Parcelable {

    protected int modelId;
    /**
     * Holds each bound index once, in bind order.
     */
    final List<Integer> boundAppKeyIndexes = new ArrayList<>();
    /**
     * Nothing here fills this map or writes it to a parcel, so it does not survive parcelling.
     */
    final Map<Integer, String> appKeyNames = new LinkedHashMap<>();
    final Map<Integer, AppKey> boundAppKeys = new LinkedHashMap<>();
    Publication publication;
    final List<byte[]> subscriptionAddresses = new ArrayList<>();

    MeshModel() {
    }

    public MeshModel(int modelId) {
        this.modelId = modelId;
    }

    /**
     * Reads in the same order writeFields writes: id, index list, key map, publication,
     * subscriptions.
     */
    protected MeshModel(Parcel in) {
        int modelId = in.readInt();
        if (modelId >= Short.MIN_VALUE && modelId <= Short.MAX_VALUE) {
            this.modelId = (short) modelId;
        } else {
            this.modelId = modelId;
        }

        in.readList(boundAppKeyIndexes, Integer.class.getClassLoader());

        // readHashMap does not keep insertion order, so keys are put back in ascending order.
        HashMap<Integer, AppKey> tempAppKeys = in.readHashMap(AppKey.class.getClassLoader());
        putBoundAppKeys(tempAppKeys);

        // If reading fails here, the model is still built. The publication stays null and the
        // subscription list may be empty or partly filled.
        try {
            //noinspection ConstantConditions
            publication = (Publication) in.readValue(Publication.class.getClassLoader());
            //noinspection ConstantConditions
            in.readList(subscriptionAddresses, byte[].class.getClassLoader());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void writeFields(Parcel dest, int flags) {
        dest.writeInt(modelId);
        dest.writeList(boundAppKeyIndexes);
        dest.writeMap(boundAppKeys);
        dest.writeValue(publication);
        dest.writeList(subscriptionAddresses);
    }

    /**
     * For example, keys {2, 0, 1} are inserted as 0, 1, 2.
     */
    private void putBoundAppKeys(HashMap<Integer, AppKey> unorderedBoundAppKeys) {
        final Set<Integer> unorderedKeys = unorderedBoundAppKeys.keySet();
        final List<Integer> orderedKeys = new ArrayList<>(unorderedKeys);
        Collections.sort(orderedKeys);

        for (int key : orderedKeys) {
            boundAppKeys.put(key, unorderedBoundAppKeys.get(key));
        }
    }

    /**
     * Returns the model identifier
     */
    public abstract int getModelIdentifier();

    /**
     * Returns the model name
     */
    public abstract String getModelName();

    /**
     * Returns the app key indexes to which this is model is bound to
     */
    public List<Integer> getAppKeyIndexes() {
        // Read-only view; changes go through bindAppKey and unbindAppKey, which keep the list and
        // map in step.
        return Collections.unmodifiableList(boundAppKeyIndexes);
    }

    /**
     * Binds an app key to this model
     *
     * @param appKeyIndex index of the app key to be bound
     * @param appKey      app key to be bound
     */
    protected void bindAppKey(int appKeyIndex, AppKey appKey) {
        // The index list never holds duplicates. Rebinding an index replaces its key but keeps its
        // position.
        if (!boundAppKeyIndexes.contains(appKeyIndex)) {
            boundAppKeyIndexes.add(appKeyIndex);
        }
        boundAppKeys.put(appKeyIndex, appKey);
    }

    /**
     * Unbinds an app key from this model
     *
     * @param appKeyIndex index of the app key to be unbound
     */
    protected void unbindAppKey(int appKeyIndex) {
        if (boundAppKeyIndexes.contains(appKeyIndex)) {
            // Removing by position avoids the int overload, which would treat the index value as a
            // list position.
            int position = boundAppKeyIndexes.indexOf(appKeyIndex);
            boundAppKeyIndexes.remove(position);
        }
        boundAppKeys.remove(appKeyIndex);
    }

    /**
     * Returns a list of app key names that were bound to this model
     */
    @Deprecated
    public Map<Integer, String> getAppKeyNames() {
        return Collections.unmodifiableMap(appKeyNames);
    }

    /**
     * Returns a map of app keys that were bound to this model
     */
    public Map<Integer, AppKey> getBoundAppKeys() {
        // Unlike the other getters, this returns the live map, so edits made through it skip the
        // index list.
        return boundAppKeys;
    }

    public AppKey getAppKey(int appKeyIndex){
        return boundAppKeys.get(appKeyIndex);
    }

    /**
     * Returns a list of subscription addresses set for this model
     */
    public List<byte[]> getSubscriptionAddresses() {
        return Collections.unmodifiableList(subscriptionAddresses);
    }

    /**
     * Returns whether this model has a virtual subscription
     */
    public boolean hasVirtualSubscription() {
        for (byte[] address : subscriptionAddresses) {
            if (ByteArrayUtils.isValidVirtualAddress(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the list of virtual subscriptions for this model
     */
    public List<byte[]> getVirtualSubscriptions() {
        final List<byte[]> addresses = new ArrayList<>();
        for (byte[] address : subscriptionAddresses) {
            if (ByteArrayUtils.isValidVirtualAddress(address)) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    /**
     * Returns the list of non virtual subscriptions for this model
     */
    public List<byte[]> getNonVirtualSubscriptions() {
        final List<byte[]> addresses = new ArrayList<>();
        for (byte[] address : subscriptionAddresses) {
            if (!ByteArrayUtils.isValidVirtualAddress(address)) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    /**
     * Returns the publication associated to this model
     */
    public Publication getPublication() {
        return publication;
    }

    /**
     * Adds the subscription address
     */
    protected void addSubscriptionAddress(final byte[] subscriptionAddress) {
        // Null is ignored. Duplicates are found by content with Arrays.equals, since arrays
        // compare by identity otherwise.
        if (subscriptionAddress != null) {
            if (!containsSubscriptionAddress(subscriptionAddress)) {
                subscriptionAddresses.add(subscriptionAddress);
            }
        }
    }

    /**
     * Removes the subscription address
     */
    protected void removeSubscriptionAddress(final byte[] subscriptionAddress) {
        // Removes only the first address with equal content.
        if (subscriptionAddress != null) {
            int index = indexOfSubscriptionAddress(subscriptionAddress);
            if (index > -1) {
                subscriptionAddresses.remove(index);
            }
        }
    }

    /**
     * Returns true if the subscriptionAddress is present in the mesh model
     */
    private boolean containsSubscriptionAddress(final byte[] subscriptionAddress) {
        for (final byte[] address : subscriptionAddresses) {
            if (Arrays.equals(address, subscriptionAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the subscriptionAddress if present in the mesh model, else returns -1
     */
    private int indexOfSubscriptionAddress(final byte[] subscriptionAddress) {
        int counter = 0;
        for (final byte[] address : subscriptionAddresses) {
            if (Arrays.equals(address, subscriptionAddress)) {
                return counter;
            }
            counter++;
        }
        return -1;
    }
}
