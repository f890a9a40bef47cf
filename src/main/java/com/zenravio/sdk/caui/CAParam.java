/*
 * Holds the parameters the SDK sends for login and role calls and turns them into a flat key/value
 * array. initParams fills some fields from a caller's alternating key/value array. getSdktoken
 * derives a token from the third-party user id when none is set, and getParamArr lists the fields
 * to send. agent and channel are mirrored in the static CAConstants, so their values are shared by
 * every instance.
 */
package com.zenravio.sdk.caui;

import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.MD5Util;

import java.util.Arrays;

public class CAParam {
    private String appid;
    private String serverid;
    private String accountname;
    private String roleid;
    private String rolename;
    private String type;
    private String os;
    private String deviceid;
    private String th3_userid;
    private String agent;
    private String channel;
    private String sdktoken;
    private String paytoken;
    /**
     * Salt appended in getSdktoken before hashing.
     */
    private String md5key = "YOUR_MD5_KEY";
    private String loginConfig; // 登录其他配置
    private String model;

    public String[] getParamArr() {
        // Keys sit at even positions and their values at the next odd one; paytoken and model are
        // left out. agent and channel are read from the fields, so they hold whatever this
        // instance's last getter or setter call stored.
        String[] param = {"appid", appid, "serverid", serverid,
                "accountname", accountname, "roleid", roleid, "rolename", rolename,
                "agent", agent, "channel", channel,"type",type, "os", os, "deviceid", deviceid, "th3_userid", th3_userid,
                "sdktoken", sdktoken, "loginConfig", loginConfig};
        return param;
    }

    /**
     * Defaults that initParams or the setters may overwrite; deviceid, tokens and role fields
     * start null.
     */
    public CAParam(){
        this.appid="1";
        type="xml";
        os="1";
        model="debug";
        loginConfig="0";
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getServerid() {
        return serverid;
    }

    public void setServerid(String serverid) {
        this.serverid = serverid;
    }

    public String getRoleid() {
        return roleid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }

    public String getAgent() {
        // Replaces the field with the static value, so a value set through another instance wins.
        this.agent = CAConstants.Agent;
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
        CAConstants.Agent=agent;
    }

    public String getChannel() {
        this.channel = CAConstants.Channel;
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
        CAConstants.Channel = channel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getTh3_userid() {
        return th3_userid;
    }

    public void setTh3_userid(String th3_user_id) {
        this.th3_userid = th3_user_id;
    }

    public String getSdktoken() {
        // Computed only once: MD5 of "uid=" + th3_userid + "&key=" + md5key, stored in sdktoken,
        // so later changes to th3_userid do not change it. It stays null when th3_userid is null.
        if((sdktoken==null || "".equalsIgnoreCase(sdktoken))&&th3_userid!=null){
            sdktoken=MD5Util.MD5("uid="+th3_userid+"&key="+md5key);
        }
        return sdktoken;
    }

    public void setSdktoken(String sdktoken) {
        this.sdktoken = sdktoken;
    }

    public String getAccountname() {
        return accountname;
    }

    public void setAccountname(String accountname) {
        this.accountname = accountname;
    }

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }

    public String getPaytoken() {
        return paytoken;
    }

    public String getLoginConfig() {
        return loginConfig;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPaytoken(String paytoken) {
        this.paytoken = paytoken;
    }

    public void initParams(Object[] objects) {
        LogUtil.info("SdkInvoker", "initParams:" + Arrays.toString(objects));
        // 支持最后传入一个字符串作为登录时的配置
        int loginConfigIdx = objects.length%2==0?objects.length:objects.length-1;
        if(objects.length%2!=0){
            // 最后单出来一个
            this.loginConfig=(String)objects[loginConfigIdx];
        }
        Object[] params = Arrays.copyOf(objects, loginConfigIdx);
        for (int i = 0; i < params.length; i += 2) {
            // Keys and values are cast to String, so non-String entries throw ClassCastException.
            // Keys other than the five below are skipped, so fields such as serverid cannot be set
            // here.
            String key = (String) params[i];
            switch (key){
                case "appid":
                    this.setAppid((String) params[i + 1]);
                    break;
                case "agent":
                    this.setAgent((String) params[i + 1]);
                    break;
                case "channel":
                    this.setChannel((String) params[i + 1]);
                    break;
                case "os":
                    this.setOs((String) params[i + 1]);
                    break;
                case "model":
                    this.setModel((String) params[i + 1]);
                    break;
            }
        }
    }
}
