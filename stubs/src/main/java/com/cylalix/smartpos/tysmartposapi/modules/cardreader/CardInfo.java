// Stand-in of the Tianyu smart-POS SDK's card reading result for the build and tests.
package com.cylalix.smartpos.tysmartposapi.modules.cardreader;

public class CardInfo {
    private String cardType;
    private int cardStatus;
    private String cardNo;
    private String cardValidThru;
    private String cardSequence;
    private String cardHolderName;
    private String serviceCode;
    private String encTrack1;
    private String encTrack2;
    private String encTrack3;
    private String icData55;
    private String responseCode;
    private String responseStatus;

    public String getCardType() { return cardType; }

    public int getCardStatus() { return cardStatus; }

    public void setCardNo(String cardNo) { this.cardNo = cardNo; }

    public void setCardValidThru(String cardValidThru) { this.cardValidThru = cardValidThru; }

    public void setCardSequence(String cardSequence) { this.cardSequence = cardSequence; }

    public void setCardHolderName(String cardHolderName) { this.cardHolderName = cardHolderName; }

    public void setServiceCode(String serviceCode) { this.serviceCode = serviceCode; }

    public void setEncTrack1(String encTrack1) { this.encTrack1 = encTrack1; }

    public void setEncTrack2(String encTrack2) { this.encTrack2 = encTrack2; }

    public void setEncTrack3(String encTrack3) { this.encTrack3 = encTrack3; }

    public void setIcData55(String icData55) { this.icData55 = icData55; }

    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }

    public void setResponseStatus(String responseStatus) { this.responseStatus = responseStatus; }
}
