// Stand-in of the Newland NSDK's APN profile for the build and tests.
package com.newland.nsdk.core.api.internal.apnmanager;

public class APNProfile {
    private int id;
    private String name;
    private String apn;
    private String proxy;
    private String port;
    private String mmsProxy;
    private String mmsPort;
    private String server;
    private String user;
    private String password;
    private String mmsc;
    private String mcc;
    private String mnc;
    private String numeric;
    private int authType;
    private String type;
    private String protocol;
    private String roamingProtocol;
    private boolean current;
    private boolean carrierEnabled;
    private int bearer;
    private String mvnoType;
    private String mvnoMatchData;
    private String pppNumber;
    private int readOnly;

    public int getID() { return id; }

    public void setID(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAPN() { return apn; }

    public void setAPN(String apn) { this.apn = apn; }

    public String getProxy() { return proxy; }

    public void setProxy(String proxy) { this.proxy = proxy; }

    public String getPort() { return port; }

    public void setPort(String port) { this.port = port; }

    public String getMMSProxy() { return mmsProxy; }

    public void setMMSProxy(String mmsProxy) { this.mmsProxy = mmsProxy; }

    public String getMMSPort() { return mmsPort; }

    public void setMMSPort(String mmsPort) { this.mmsPort = mmsPort; }

    public String getServer() { return server; }

    public void setServer(String server) { this.server = server; }

    public String getUser() { return user; }

    public void setUser(String user) { this.user = user; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getMMSC() { return mmsc; }

    public void setMMSC(String mmsc) { this.mmsc = mmsc; }

    public String getMCC() { return mcc; }

    public void setMCC(String mcc) { this.mcc = mcc; }

    public String getMNC() { return mnc; }

    public void setMNC(String mnc) { this.mnc = mnc; }

    public String getNumberic() { return numeric; }

    public void setNumberic(String numeric) { this.numeric = numeric; }

    public int getAuthType() { return authType; }

    public void setAuthType(int authType) { this.authType = authType; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getProtocol() { return protocol; }

    public void setProtocol(String protocol) { this.protocol = protocol; }

    public String getRoamingProtocol() { return roamingProtocol; }

    public void setRoamingProtocol(String roamingProtocol) { this.roamingProtocol = roamingProtocol; }

    public boolean isCurrent() { return current; }

    public void setCurrent(boolean current) { this.current = current; }

    public boolean isCarrierEnabled() { return carrierEnabled; }

    public void setCarrierEnabled(boolean carrierEnabled) { this.carrierEnabled = carrierEnabled; }

    public int getBearer() { return bearer; }

    public void setBearer(int bearer) { this.bearer = bearer; }

    public String getMVNOType() { return mvnoType; }

    public void setMVNOType(String mvnoType) { this.mvnoType = mvnoType; }

    public String getMVNOMatchData() { return mvnoMatchData; }

    public void setMVNOMatchData(String mvnoMatchData) { this.mvnoMatchData = mvnoMatchData; }

    public String getPPPNumber() { return pppNumber; }

    public void setPPPNumber(String pppNumber) { this.pppNumber = pppNumber; }

    public int getReadOnly() { return readOnly; }

    public void setReadOnly(int readOnly) { this.readOnly = readOnly; }
}
