/*
 * Supplies group objects for a GroupFactory: each call to getGroup, newGroupModel or newMeshGroup
 * builds a new instance from its arguments, while getGroupManager hands back whatever
 * GroupCache.getInstance returns.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.ITuyaGroupModel;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.api.bluemesh.ITuyaMeshGroup;

public class DefaultGroupFactory implements GroupFactory {

    @Override
    public ITuyaGroup getGroup(long groupId) {
        return new GroupImplFromFactory(groupId);
    }

    @Override
    public GroupManager getGroupManager() {
        return GroupCache.getInstance();
    }

    @Override
    public ITuyaGroupModel newGroupModel() {
        return new GroupModelImpl();
    }

    @Override
    public ITuyaMeshGroup newMeshGroup(String meshId, long groupId) {
        return new MeshGroupImpl(meshId, groupId);
    }
}
