/*
 * Wraps an access message with opcode 0xC6 as a model state, leaving parameter parsing to
 * ModelState; when parcelled, only the model identifier is written.
 */
package com.tuya.smart.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

public class FastConfirmProvisionState  extends ModelState implements Parcelable {

    private static final int OPCODE = 0xC6;

    private static final String NAME = "FastConfirmProvisionState";
    /**
     * Unlike FastSetAddressModelState, the constructor does not call parseParameters, so callers
     * must invoke it themselves.
     */
    public FastConfirmProvisionState(@NonNull AccessMessage message, int modelIdentifier) {
        super(message, modelIdentifier);
    }

   @Override
   public void parseParameters() {
        super.parseParameters();
    }

    /** {@inheritDoc} */
    @Override
    public int getOpcode() {
        return OPCODE;
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {return 0;}

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the model identifier goes into the parcel; the message contents are not written.
        dest.writeValue(modelIdentifier);
    }
}
