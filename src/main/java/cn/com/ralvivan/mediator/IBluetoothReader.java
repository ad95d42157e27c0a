package cn.com.ralvivan.mediator;

/**
 * An ID-card reader on Bluetooth whose card data the decode server turns into text.
 */
public interface IBluetoothReader {
    void cardPowerOff();

    boolean cardPowerOn();

    String getServerAddress();

    int getServerPort();

    void readCard();

    String readCardInfo();

    boolean registerBlueCard(String macAddress);

    void setKey(String key);

    void setTheServer(String server, int port);

    byte[] transmitCard(byte[] commandAPDUs);

    String writeScaleCard(String expectPublisher, String expectAuthority, String startTime);
}
