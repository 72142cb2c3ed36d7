/*
 * Wraps account server calls (phone validation, SMS and email codes, several login routes,
 * nickname, temperature unit, time zone and profile refresh) behind methods that take a caller
 * callback. Every request method passes its arguments to the business object together with an
 * anonymous ResultListener: onFailure forwards the response's error code and message, and
 * onSuccess turns the result into the caller's callback. Successful logins hand the returned User
 * to BaseUserModel.saveUser, while profile setters edit the User held by UserCache and save it
 * back. UserCache is read when the response arrives, not when the request is made. onDestroy
 * cancels every request still open on the business object.
 */
package com.tuya.smart.common;

import android.content.Context;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.ICheckAccountCallback;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IValidateCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.bean.UserExBean;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Callbacks may be null in every method except refreshUserInfo. Each method checks for null before
 * calling the callback, so passing null just fires the request and ignores the outcome.
 */
public class UserAccountModel extends BaseUserModel implements IUserAccountModel {


    public UserAccountModel(Context context, SafeHandler handler) {
        super(context, handler);
        // The business field comes from BaseUserModel and is replaced here with a UserBusiness.
        // Every request method below goes through it, so it must be set before any of them is
        // called.
        business = new UserBusiness();
    }

    /**
     * 验证手机号
     */
    @Override
    public void validatePhone(String countryCode, String phoneNumber, final IValidateCallback callback) {
        // The server answers with a Boolean. A transport-level success can still carry false, so
        // onSuccess inspects the value instead of trusting the call alone.
        business.validatePhone(countryCode, phoneNumber, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    // Only a true result reaches onSuccess. A false result is reported through
                    // onError with the code and message taken from the same response, exactly as a
                    // failed request would be.
                    if (bizResult) {
                        callback.onSuccess();
                    } else {
                        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }
            }
        });
    }

    @Override
    public void loginByPhoneCode(String countryCode, String account, String code, final ILoginCallback callback) {
        // This is the first of the login routes. All of them share one pattern: the server returns
        // a User, which is handed to BaseUserModel.saveUser before the caller's onSuccess gets the
        // same object.
        business.loginByPhoneCode(countryCode, account, code, new Business.ResultListener<User>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, User bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, User user, String apiName) {
                // The save runs before the callback, so whatever saveUser does is finished by the
                // time the caller reacts to the login. This holds even when the callback is null.
                BaseUserModel.saveUser(user);
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }
        });
    }

    /**
     * The nickname is captured final because the listener applies it to the cached User only after
     * the server confirms. A failed request leaves the cache unchanged.
     */
    public void updateNickName(final String nickName, final IReNickNameCallback callback) {
        business.updateNickName(nickName, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // The cache is read at response time. A user who logged in or out while the
                // request was in flight therefore decides whether the nickname is written locally.
                User user = UserCache.getInstance().getUser();
                if (user != null) {
                    user.setNickName(nickName);
                    UserCache.getInstance().saveUser(user);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    // With no cached user the new nickname is not stored locally, but the server
                    // took it.
                    L.e("reNickName", "user is empty!");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        });
    }

    @Override
    public void checkAccount(String countryCode, String account, String type, final ICheckAccountCallback callback) {
        // The meaning of type is passed through untouched. Like validatePhone, this call maps a
        // false server result to onError rather than onSuccess.
        business.checkAccount(countryCode, account, type, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    if (bizResult) {
                        callback.onSuccess();
                    } else {
                        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // This cancels the requests started through this model's business object. The owner should
        // call it when it goes away so that late responses do not reach callbacks it no longer
        // wants. The null check keeps the call harmless if the field was never set.
        if (business != null) {
            business.cancelAll();
        }
    }

    public void sendSmsCode(String countryCode, String phoneNumber, final IResultCallback callback) {
        // Unlike validatePhone, the Boolean result is ignored here: any response that reaches
        // onSuccess is reported as success, whether the value is true or false.
        business.sendSmsCode(countryCode, phoneNumber, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public void verifySmsCode(String countryCode, String phoneNumber, String smsCode, final IResultCallback callback) {
        // The code is only checked; no user is returned or cached. A caller wanting a session must
        // log in afterwards through one of the login methods.
        business.verifySmsCode(countryCode, phoneNumber, smsCode, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public void loginByKey(String countryCode, String identityKey, String openEncryptKey, final ILoginCallback callback) {
        // Login with an identity key and an encrypt key. The success and failure handling are the
        // same as in loginByPhoneCode.
        business.loginByKey(countryCode, identityKey, openEncryptKey, new Business.ResultListener<User>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, User bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, User user, String apiName) {
                BaseUserModel.saveUser(user);
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }
        });
    }

    public void loginByAccessToken(String countryCode, String userId, String accessToken, final ILoginCallback callback) {
        // Login with an existing user id and access token. On success the returned User replaces
        // whatever saveUser held before.
        business.loginByAccessToken(countryCode, userId, accessToken, new Business.ResultListener<User>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, User bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, User user, String apiName) {
                BaseUserModel.saveUser(user);
                if (callback != null) {
                    callback.onSuccess(user);
                }

            }
        });
    }

    public void loginByTempCode(String countryCode, String tmpCode, final ILoginCallback callback) {
        // Login with a temporary code. It has no account argument, so the server alone resolves
        // which user is returned.
        business.loginByTempCode(countryCode, tmpCode, new Business.ResultListener<User>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, User bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, User user, String apiName) {
                BaseUserModel.saveUser(user);
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }
        });
    }

    public void loginByToken(String countryCode, String token, final ILoginCallback callback) {
        // Login with a single token plus country code. The flow is otherwise the same as the other
        // login routes.
        business.loginByToken(countryCode, token, new Business.ResultListener<User>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, User bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, User user, String apiName) {
                BaseUserModel.saveUser(user);
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }
        });
    }

    public void sendEmailCode(String countryCode, String account, final IResultCallback callback) {
        // As with sendSmsCode, success does not depend on the Boolean result. Any onSuccess
        // response is passed on as success.
        business.sendEmailCode(countryCode, account, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public void setTempUnit(final int unit, final IResultCallback callback) {
        // The unit is sent as a plain int and stored as-is; its meaning is not checked here.
        business.setTempUnit(unit, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // The cached user is updated only when one exists. Either way the caller hears
                // success, because the server has already accepted the change.
                User user=UserCache.getInstance().getUser();
                if(user!=null) {
                    user.setTempUnit(unit);
                    UserCache.getInstance().saveUser(user);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });

    }

    @Override
    public void setTimezoneId(final String timeZone, final IResultCallback callback) {
        // This follows the same pattern as setTempUnit. The time zone id string is written to the
        // server and then mirrored into the cached User on success.
        business.setTimezoneId(timeZone, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                User user=UserCache.getInstance().getUser();
                if(user!=null) {
                    user.setTimezoneId(timeZone);
                    UserCache.getInstance().saveUser(user);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public void loginByOpenAccount(String countryCode, String accessToken, String type, String extraInfo, final ILoginCallback callback) {
        // Login through an external account. The accessToken, type and extraInfo values are
        // forwarded unchanged, and the returned User is saved exactly as in the other login
        // routes.
        business.loginByOpenAccount(countryCode, accessToken, type, extraInfo, new Business.ResultListener<User>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, User bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, User user, String apiName) {
                BaseUserModel.saveUser(user);
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }
        });
    }

    public void refreshUserInfo(final IResultCallback callback) {
        // There is no null check on callback in either branch, so a caller must pass a non-null
        // callback to this method.
        business.queryUserInfo(new Business.ResultListener<UserExBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, UserExBean bizResult, String apiName) {
                callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, UserExBean bizResult, String apiName) {
                User user = UserCache.getInstance().getUser();
                if (user != null) {
                    // Each of these fields is copied from the server result without condition. A
                    // field the response leaves empty therefore overwrites the cached value with
                    // that empty value.
                    user.setTimezoneId(bizResult.getTimezoneId());
                    user.setMobile(bizResult.getMobile());
                    user.setHeadPic(bizResult.getHeadPic());
                    user.setNickName(bizResult.getNickname());
                    user.setEmail(bizResult.getEmail());
                    user.setRegFrom(bizResult.getRegFrom());
                    user.setTempUnit(bizResult.getTempUnit());
                    user.setDomain(bizResult.getDomain());
                    user.setUsername(bizResult.getUsername());
                    // Extras are the exception. They are replaced only when the response carries
                    // them, so a reply without extras keeps the ones already cached.
                    if (bizResult.getExtras() != null) {
                        user.setExtras(bizResult.getExtras());
                    }
                    // The whole updated User is saved back in one step after all fields are set.
                    UserCache.getInstance().saveUser(user);
                }
                // With no cached user the server data is not stored, but success is reported.
                callback.onSuccess();
            }
        });
    }
}
