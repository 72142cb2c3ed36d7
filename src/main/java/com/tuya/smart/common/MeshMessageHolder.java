/*
 * Mutable wrapper holding one MeshMessage2 reference, which can be read and replaced through a
 * getter and a setter.
 */
package com.tuya.smart.common;

public class MeshMessageHolder {

    private MeshMessage2 meshMessage;


    public MeshMessageHolder(MeshMessage2 meshMessage) {
        this.meshMessage = meshMessage;
    }

    public MeshMessage2 getMeshMessage() {
        return meshMessage;
    }

    public void setMeshMessage(MeshMessage2 meshMessage) {
        this.meshMessage = meshMessage;
    }
}
