// Stand-in of the Newland ROM's APN entry (android.newland.telephony) for the build and tests; flags are
// kept as the strings "1"/"0".
package android.newland.telephony;

public class ApnEntity {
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
    private String current;
    private String carrierEnabled;
    private int bearer;
    private String mvnoType;
    private String mvnoMatchData;
    private String pppNumber;
    private int readOnly;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getApn() { return apn; }

    public void setApn(String apn) { this.apn = apn; }

    public String getProxy() { return proxy; }

    public void setProxy(String proxy) { this.proxy = proxy; }

    public String getPort() { return port; }

    public void setPort(String port) { this.port = port; }

    public String getMmsProxy() { return mmsProxy; }

    public void setMmsProxy(String mmsProxy) { this.mmsProxy = mmsProxy; }

    public String getMmsPort() { return mmsPort; }

    public void setMmsPort(String mmsPort) { this.mmsPort = mmsPort; }

    public String getServer() { return server; }

    public void setServer(String server) { this.server = server; }

    public String getUser() { return user; }

    public void setUser(String user) { this.user = user; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getMmsc() { return mmsc; }

    public void setMmsc(String mmsc) { this.mmsc = mmsc; }

    public String getMcc() { return mcc; }

    public void setMcc(String mcc) { this.mcc = mcc; }

    public String getMnc() { return mnc; }

    public void setMnc(String mnc) { this.mnc = mnc; }

    public String getNumeric() { return numeric; }

    public void setNumeric(String numeric) { this.numeric = numeric; }

    public int getAuthType() { return authType; }

    public void setAuthType(int authType) { this.authType = authType; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getProtocol() { return protocol; }

    public void setProtocol(String protocol) { this.protocol = protocol; }

    public String getRoamingProtocol() { return roamingProtocol; }

    public void setRoamingProtocol(String roamingProtocol) { this.roamingProtocol = roamingProtocol; }

    public String getCurrent() { return current; }

    public void setCurrent(String current) { this.current = current; }

    public String getCarrierEnabled() { return carrierEnabled; }

    public void setCarrierEnabled(String carrierEnabled) { this.carrierEnabled = carrierEnabled; }

    public int getBearer() { return bearer; }

    public void setBearer(int bearer) { this.bearer = bearer; }

    public String getMvnoType() { return mvnoType; }

    public void setMvnoType(String mvnoType) { this.mvnoType = mvnoType; }

    public String getMvnoMatchData() { return mvnoMatchData; }

    public void setMvnoMatchData(String mvnoMatchData) { this.mvnoMatchData = mvnoMatchData; }

    public String getPppNumber() { return pppNumber; }

    public void setPppNumber(String pppNumber) { this.pppNumber = pppNumber; }

    public int getReadOnly() { return readOnly; }

    public void setReadOnly(int readOnly) { this.readOnly = readOnly; }
}
