/*
 * Drives the module's account calls through TuyaModelHarness, each test on a newly registered uid,
 * and checks the JSON replies by their code, msg and data fields. The static TuyaModel.isInit and
 * isLogin flags are cleared directly to reach the not-initialised and not-logged-in branches. A
 * test that clears them must run init or log in again before later calls. Passwords arrive
 * AES-encrypted and Base64-encoded, as a script caller sends them.
 */
package com.evdeza.tuya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class TuyaModelAccountTest {

    @Test
    public void callsBeforeInitOrLoginGetTheModulesError() {
        TuyaModelHarness tuya = new TuyaModelHarness();
        // Cleared by hand because the harness constructor already ran init, so the first getUser
        // meets the not-initialised branch.
        TuyaModel.isInit = false;
        assertEquals("还没有执行init方法", tuya.call("getUser", "{}").getString("msg"));
        assertEquals(0, tuya.call("init", "{appkey:'k', appSecret:'s'}").getIntValue("code"));
        TuyaModel.isLogin = false;
        assertEquals("你还没有登录!", tuya.call("queryHomeList", "{}").getString("msg"));
        // Logging in again restores the session that every following call depends on.
        tuya.login(tuya.uid, "pw");
        assertEquals(0, tuya.call("testSdk", "{}").getIntValue("code"));
        assertEquals(0, tuya.call("clearPanelCache", "{}").getIntValue("code"));
        // setDebugMode sends no reply at all, so it goes through context(); call() would fail
        // reading the last of no answers.
        assertTrue(tuya.context("setDebugMode", "{debugMode:true}").getAnswers().isEmpty());
        // The calls from here down answer only an error msg naming what is not implemented.
        assertEquals("此方法未实现", tuya.call("sortDevInHome", "{}").getString("msg"));
        assertEquals("此方法未实现", tuya.call("moveDevGroupListFromRoom", "{}").getString("msg"));
        assertEquals("配网界面未实现", tuya.call("startDeviceActiveAction", "{homeId:1}").getString("msg"));
        assertEquals("添加场景未实现", tuya.call("addScene", "{homeId:1}").getString("msg"));
        assertEquals("编辑场景未实现", tuya.call("editScene", "{homeId:1, sceneId:'s'}").getString("msg"));
        assertEquals("面板界面未实现", tuya.call("gotoPanelViewControllerWithDevice", "{homeId:1, devId:'d'}").getString("msg"));
    }

    @Test
    public void getPasswordDecryptsWhatJsEncryptedAndPassesBlankOn() throws Exception {
        TuyaModelHarness tuya = new TuyaModelHarness();
        // With the standard JCE provider, "AES" means AES/ECB/PKCS5Padding; the module must
        // decrypt with the same transformation and key for the round trip to give back s3cret.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8), "AES"));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("s3cret".getBytes(StandardCharsets.UTF_8)));
        assertEquals("s3cret", tuya.call("getPassword", "{passwd:'" + encrypted + "'}").getString("data"));
        // An empty passwd comes back empty instead of failing decryption.
        assertEquals("", tuya.call("getPassword", "{passwd:''}").getString("data"));
    }

    @Test
    public void loginRegistersNewUidsAndRefusesAWrongPassword() {
        TuyaModelHarness tuya = new TuyaModelHarness();
        assertEquals(tuya.uid, tuya.call("getUser", "{}").getJSONObject("data").getString("uid"));
        // The uid already exists with password pw, so another password is refused with code 1
        // rather than registering again.
        assertEquals(1, tuya.login(tuya.uid, "wrong").getIntValue("code"));
        // Without uid the call answers a missing-parameter msg.
        assertEquals("uid不能为空", tuya.call("loginOrRegisterWithUid", "{countryCode:'86', passwd:'pw'}").getString("msg"));
    }

    @Test
    public void whatTheAccountCallsSetTheUserShows() {
        TuyaModelHarness tuya = new TuyaModelHarness();
        // Each setter changes the user that getUser reads back; setLatAndLong's lng shows up there
        // as lon.
        tuya.call("setTempUnit", "{unit:2}");
        tuya.call("reRickName", "{name:'Ann'}");
        tuya.call("updateTimeZone", "{timezoneId:'Europe/Paris'}");
        tuya.call("setLatAndLong", "{lat:'48.8', lng:'2.3'}");
        JSONObject user = tuya.call("getUser", "{}").getJSONObject("data");
        assertEquals(2, user.getIntValue("tempUnit"));
        assertEquals("Ann", user.getString("nickName"));
        assertEquals("Europe/Paris", user.getString("timezoneId"));
        assertEquals("48.8", user.getString("lat"));
        assertEquals("2.3", user.getString("lon"));
        // reRickName with no name is refused.
        assertEquals("name不能为空", tuya.call("reRickName", "{}").getString("msg"));
    }

    @Test
    public void logoutEndsTheSessionAndCancelAccountForgetsTheUser() {
        TuyaModelHarness tuya = new TuyaModelHarness();
        assertEquals(0, tuya.call("logout", "{}").getIntValue("code"));
        // After logout every logged-in call answers not-logged-in with code 1, getUser included.
        assertEquals("你还没有登录!", tuya.call("getUser", "{}").getString("msg"));
        assertEquals(1, tuya.call("queryHomeList", "{}").getIntValue("code"));
        tuya.login(tuya.uid, "pw");
        // cancelAccount drops the uid, so the next login with a different password registers it
        // afresh and gets code 0 instead of the refusal seen for a wrong password.
        assertEquals(0, tuya.call("cancelAccount", "{}").getIntValue("code"));
        assertEquals(0, tuya.login(tuya.uid, "another").getIntValue("code"));
    }
}
