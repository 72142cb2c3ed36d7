/*
 * Connects home-member, room and scene permission, invitation and file-upload operations to the
 * callbacks of their callers. Each public method passes its arguments to the shared MemberNetwork
 * helper together with an anonymous Business.ResultListener. Its onFailure and onSuccess forward
 * to local handleError and handleSuccess methods, which turn the business response into a call on
 * the caller's callback. The two add methods build a MemberBean before the request and fill in
 * only the server-returned id on success. Upload is a two-step chain: a signature request through
 * the network helper, then a signed HTTP PUT of the file through OkHttp.
 */
package com.tuya.smart.common;

import android.support.annotation.NonNull;

import com.tuya.sdk.home.bean.InviteFamilyInfoBean;
import com.tuya.sdk.home.bean.InviteListResponseBean;
import com.tuya.sdk.home.bean.InviteMessageBean;
import com.tuya.sdk.home.bean.MemberResponseBean;
import com.tuya.sdk.home.bean.StorageSignResponseBean;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.MemberWrapperBean;
import com.tuya.smart.home.sdk.bean.RoomAuthBean;
import com.tuya.smart.home.sdk.bean.scene.SceneAuthBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetMemberListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaMemberResultCallback;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * @see MemberService
 */
public class MemberModel extends BaseModel implements MemberService {

    /**
     * The single network helper behind every request in this class; its lifetime is tied to this
     * model through onDestroy.
     */
    private MemberNetwork network = new MemberNetwork();

    /**
     * Takes no arguments, so a model can be created anywhere the SDK has already been initialised
     * with an application.
     */
    public MemberModel() {
        // The application object returned by the SDK becomes the base context, so no activity or
        // view context is held by the model.
        super(TuyaSdk.getApplication());
    }

    /**
     * Called when the owner is finished with the model.
     */
    @Override
    public void onDestroy() {
        // Teardown consists solely of passing onDestroy on to the shared network helper; no
        // listener state of this class needs clearing.
        network.onDestroy();
    }

    /**
     * Sends a new display name and admin flag for one member. The Boolean payload of the response
     * is never read: success or failure is decided only by which listener method the network layer
     * invokes.
     */
    @Override
    public void updateMember(final long memberId, String name, boolean isAdmin, final IResultCallback callback) {
        network.updateMember(memberId, name, isAdmin, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // Each override hands its three arguments to a same-named local helper. Those
                // helpers live only on this anonymous listener and cannot be reached from outside
                // it.
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    // The code and message come from the business response, not from bizResult. A
                    // null callback is allowed and simply drops the result, so callers may fire
                    // and forget.
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    // The caller learns only that the update succeeded. It gets no updated member
                    // object, so any cached member data must be refreshed separately.
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Same flow as updateMember, but every editable field travels inside the wrapper bean, which
     * is passed to the network layer unchanged.
     */
    @Override
    public void updateMemberInfo(MemberWrapperBean bean, final IResultCallback callback) {
        network.updateMemberInfo(bean, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    // Failures are reported with the server's error code and message, exactly as
                    // in the other Boolean-result operations.
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Changes only the admin flag of one member. The result mapping is the same as in
     * updateMember: the Boolean payload is ignored and the callback is optional.
     */
    @Override
    public void setMemberAdmin(long memberId, boolean isAdmin, final IResultCallback callback) {
        network.setMemberAdmin(memberId, isAdmin, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Adds a member by account and returns a MemberBean built on the client. Only the member id in
     * that bean comes from the server response.
     */
    @Override
    public void addMemberByAccount(long mHomeId, String countryCode, String userAccount, String memberName, boolean isAdmin, final ITuyaMemberResultCallback callback) {
        // Built before the request and captured by the listener. The callback therefore receives
        // the caller's own inputs plus the server id, and fields not set here, such as the head
        // picture, stay at their defaults.
        final MemberBean bean = new MemberBean();
        bean.setHomeId(mHomeId);
        bean.setNickName(memberName);
        bean.setAccount(userAccount);
        bean.setAdmin(isAdmin);
        network.addMemberByAccount(mHomeId, countryCode, userAccount, memberName, isAdmin, new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Long bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Long bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Long bizResult, String apiName) {
                if (callback != null) {
                    // On failure no bean is delivered, and the pre-built bean is discarded along
                    // with the listener.
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Long bizResult, String apiName) {
                if (callback != null) {
                    // A successful response must carry a non-null id, because it is unboxed with
                    // longValue. For example, a server id of 42 yields a bean with homeId mHomeId,
                    // nickname memberName, account userAccount, admin isAdmin and memberId 42.
                    bean.setMemberId(bizResult.longValue());
                    callback.onSuccess(bean);
                }
            }
        });
    }

    /**
     * Wrapper-based version of addMemberByAccount: the whole wrapper goes to the network layer,
     * and a MemberBean is rebuilt from it for the callback.
     */
    @Override
    public void addMemberFromWrapper(final MemberWrapperBean wrapperBean, final ITuyaDataCallback<MemberBean> callback) {
        final MemberBean bean = new MemberBean();
        // Copies five fields from the wrapper: home id, nickname, head picture, account and admin
        // flag. Any other wrapper field will not appear in the bean handed to the callback.
        bean.setHomeId(wrapperBean.getHomeId());
        bean.setNickName(wrapperBean.getNickName());
        bean.setHeadPic(wrapperBean.getHeadPic());
        bean.setAccount(wrapperBean.getAccount());
        bean.setAdmin(wrapperBean.isAdmin());
        network.addMemberFromWrapper(wrapperBean, new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Long bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Long bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Long bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Long bizResult, String apiName) {
                if (callback != null) {
                    // Same id handling as the account-based add. The server's Long becomes the
                    // bean's member id, and the bean goes to the data callback.
                    bean.setMemberId(bizResult.longValue());
                    callback.onSuccess(bean);
                }
            }
        });
    }

    /**
     * Removes one member by id. The Boolean payload is ignored, so only the listener method chosen
     * by the network layer decides success.
     */
    @Override
    public void removeMember(long memberId, final IResultCallback callback) {
        network.removeMember(memberId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * The only operation here that converts its result before delivery. Raw response beans from
     * the network layer are turned into the member beans the callback expects.
     */
    @Override
    public void getMemberList(long homeId, final ITuyaGetMemberListCallback callback) {
        network.getMemberList(homeId, new Business.ResultListener<ArrayList<MemberResponseBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<MemberResponseBean> bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<MemberResponseBean> bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, ArrayList<MemberResponseBean> bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, ArrayList<MemberResponseBean> bizResult, String apiName) {
                if (callback != null) {
                    // Conversion runs only when a callback exists, so a null callback costs
                    // nothing beyond the request itself.
                    callback.onSuccess(HomeBeanConverter.convertMemberList(bizResult));
                }
            }
        });
    }

    /**
     * Relation data arrives as an untyped map and is handed to the callback exactly as the network
     * layer produced it, with no key checks or conversion.
     */
    @Override
    public void getMemberRelation(long relationId, final ITuyaDataCallback<Map<String, Object>> callback) {
        network.getMemberRelation(relationId, new Business.ResultListener<Map<String, Object>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                if (callback != null) {
                    // Keys and value types are whatever the response parsing produced; this class
                    // does not interpret them.
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * Reads the room permissions of one member within one home. Both ids are required to address a
     * single member's settings.
     */
    @Override
    public void getRoomAuthList(long homeId, long memberId, final ITuyaDataCallback<List<RoomAuthBean>> callback) {
        network.getRoomAuthList(homeId, memberId, new Business.ResultListener<ArrayList<RoomAuthBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<RoomAuthBean> bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<RoomAuthBean> bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, ArrayList<RoomAuthBean> bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, ArrayList<RoomAuthBean> bizResult, String apiName) {
                if (callback != null) {
                    // The ArrayList from the network layer satisfies the List type the callback
                    // declares. It is handed over as-is, without copying or filtering.
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * Replaces a member's room permissions with the given room ids. Rooms are identified by Long
     * ids here, whereas scenes in updateSceneAuth use String ids.
     */
    @Override
    public void updateRoomAuth(long homeId, long memberId, List<Long> roomIds, final IResultCallback callback) {
        network.updateRoomAuth(homeId, memberId, roomIds, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    // Success carries no data back; to see the stored permission set, call
                    // getRoomAuthList again.
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Counterpart of getRoomAuthList for scenes. It uses the same home and member addressing and
     * delivers the parsed list unchanged.
     */
    @Override
    public void getSceneAuthList(long homeId, long memberId, final ITuyaDataCallback<List<SceneAuthBean>> callback) {
        network.getSceneAuthList(homeId, memberId, new Business.ResultListener<ArrayList<SceneAuthBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<SceneAuthBean> bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<SceneAuthBean> bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, ArrayList<SceneAuthBean> bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, ArrayList<SceneAuthBean> bizResult, String apiName) {
                if (callback != null) {
                    // As with rooms, the parsed ArrayList is passed through as the callback's List
                    // with no conversion.
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * Sets which scenes a member may use, identified by String scene ids, and reports only success
     * or failure.
     */
    @Override
    public void updateSceneAuth(long homeId, long memberId, List<String> sceneIds, final IResultCallback callback) {
        network.updateSceneAuth(homeId, memberId, sceneIds, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Sends an invitation to an account in a given country code. The callback parameter is not
     * declared final, but it can still be captured by the listener because it is never reassigned.
     */
    @Override
    public void inviteMember(long homeId, String inviteeCountryCode, String inviteeAccount, boolean isAdmin, IResultCallback callback) {
        network.inviteMember(homeId, inviteeCountryCode, inviteeAccount, isAdmin, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    // Invitation failures use the same code-and-message mapping as every other
                    // operation, so callers need not special-case them.
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Changes a member's role. The role value is passed through as a plain int and is not
     * interpreted or range-checked in this class.
     */
    @Override
    public void updateMemberRole(long memberId, String inviteeCountryCode, String inviteeAccount, int role, IResultCallback callback) {
        network.updateMemberRole(memberId, inviteeCountryCode, inviteeAccount, role, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    // The optional callback is told only that the role change was accepted.
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Two-step upload. First the network layer is asked for a storage signature for the filename;
     * only after that succeeds is the file itself sent by uploadToStorage.
     */
    @Override
    public void uploadFile(String filename, File uploadFile , IBooleanCallback callback) {
        // Only the filename goes into the signature request. The File is captured by the listener
        // and read only in the second step.
        network.uploadFile(filename, new Business.ResultListener<StorageSignResponseBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, StorageSignResponseBean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, StorageSignResponseBean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }


            public void handleError(BusinessResponse bizResponse, StorageSignResponseBean bizResult, String apiName) {
                // The callback is required for upload: both this failure path and the later
                // storage result invoke it without a null check.
                callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            public void handleSuccess(BusinessResponse bizResponse, StorageSignResponseBean bizResult, String apiName) {
                // A successful signature does not notify the caller yet. The callback fires only
                // once the storage PUT completes or fails.
                uploadToStorage(bizResult, uploadFile, callback);
            }
        });
    }

    /**
     * Turns invitation for a home on or off according to action. The callback parameter is spelled
     * callBack but follows the same optional-callback pattern.
     */
    @Override
    public void setInviteEnabled(long homeId, boolean action, final IResultCallback callBack) {
        network.setInviteEnabled(homeId, action, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callBack != null) {
                    callBack.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }
        });
    }

    /**
     * Fetches the invitation message for a home. The callback is a raw ITuyaDataCallback, so the
     * InviteMessageBean type of the delivered value is not checked by the compiler.
     */
    @Override
    public void getInviteMessage(long homeID, final ITuyaDataCallback callback) {
        network.getInviteMessage(homeID, new Business.ResultListener<InviteMessageBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, InviteMessageBean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, InviteMessageBean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, InviteMessageBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, InviteMessageBean bizResult, String apiName) {
                if (callback != null) {
                    // The parsed InviteMessageBean is delivered unchanged; callers of the raw
                    // callback must cast it themselves.
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * Looks up family information by an invite code string rather than a numeric id. The parsed
     * InviteFamilyInfoBean goes through the raw callback.
     */
    @Override
    public void getInviteFamilyInfo(String inviteCode, final ITuyaDataCallback callback) {
        network.getInviteFamilyInfo(inviteCode, new Business.ResultListener<InviteFamilyInfoBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, InviteFamilyInfoBean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, InviteFamilyInfoBean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, InviteFamilyInfoBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, InviteFamilyInfoBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * Uses the same InviteMessageBean type as getInviteMessage, but addresses a single invitation
     * by its id instead of a home.
     */
    @Override
    public void getInvitationDetail(long invitationId, final ITuyaDataCallback callback) {
        network.getInvitationDetail(invitationId, new Business.ResultListener<InviteMessageBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, InviteMessageBean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, InviteMessageBean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, InviteMessageBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, InviteMessageBean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    /**
     * Acts on one invitation by id and reports only success or failure. What action is taken is
     * decided by the network request, not by this class.
     */
    @Override
    public void handleInvitation(long invitationId, final IResultCallback callback) {
        network.handleInvitation(invitationId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Lists invitations for a home. Unlike getMemberList, the raw response beans are delivered
     * without conversion.
     */
    @Override
    public void getInviteList(long homeID, final ITuyaDataCallback callback) {
        network.getInviteList(homeID, new Business.ResultListener<ArrayList<InviteListResponseBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<InviteListResponseBean> bizResult, String apiName) {
                handleError(bizResponse, bizResult, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<InviteListResponseBean> bizResult, String apiName) {
                handleSuccess(bizResponse, bizResult, apiName);
            }

            public void handleError(BusinessResponse bizResponse, ArrayList<InviteListResponseBean> bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            public void handleSuccess(BusinessResponse bizResponse, ArrayList<InviteListResponseBean> bizResult, String apiName) {
                if (callback != null) {
                    // The callback receives the ArrayList of InviteListResponseBean objects
                    // exactly as parsed.
                    callback.onSuccess(bizResult);
                }
            }
        });
    }


    /**
     * Second upload step: a signed HTTP PUT of the file to the URI from the signature response,
     * with the outcome reported through the boolean callback.
     */
    private void uploadToStorage(StorageSignResponseBean bean, File uploadFile, final IBooleanCallback callback) {
        // The signed Content-Type sets the media type of the request body, and the same value is
        // also added as an explicit header below.
        MediaType mediaType = MediaType.parse(bean.getHeaders().get("Content-Type"));
        // The URL and the Content-Type, Authorization and Date headers are all copied verbatim
        // from the signature response, so the request carries exactly what was issued. The body is
        // built from the file on disk.
        Request request = new Request.Builder().url(bean.getUri()).put(RequestBody.create(mediaType
                , uploadFile)).addHeader("Content-Type"
                , bean.getHeaders().get("Content-Type"))
                .addHeader("Authorization", bean.getHeaders().get("Authorization"))
                .addHeader("Date", bean.getHeaders().get("Date"))
                .build();

        // The SDK's shared OkHttp client runs the call asynchronously. enqueue returns at once,
        // and the callbacks below run on an OkHttp worker thread, not the caller's thread.
        TuyaSmartNetWork.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A transport failure has no status code, so the exception message is used as both
                // the code and the message; it may be null.
                callback.onError(e.getMessage(), e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The body is not read, so it is closed at once and the connection is reused. Only
                // a 2xx status means the file was stored.
                response.close();
                // The status line stays readable after close because it is not part of the body.
                // Any 2xx status counts as stored.
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    // A non-2xx response is reported with its status code as text and the reason
                    // phrase; for example, status 403 with message Forbidden becomes
                    // onError("403", "Forbidden").
                    callback.onError(String.valueOf(response.code()), response.message());
                }
            }
        });
    }
}
