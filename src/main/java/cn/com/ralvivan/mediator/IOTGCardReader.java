package cn.com.ralvivan.mediator;

/**
 * An ID-card reader on the phone's USB (OTG) port.
 */
public interface IOTGCardReader {
    void cardPowerOff();

    boolean cardPowerOn();

    String getServerAddress();

    int getServerPort();

    boolean registerOTGCard();

    void setKey(String key);

    void setTheServer(String server, int port);

    void readCard();

    byte[] transmitCard(byte[] commandAPDUs);
}
