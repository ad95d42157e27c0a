package cn.jalrenix.plugin;

import android.content.Context;
import android.os.Handler;

import senter.bluetooth.STBluetoothCardReader;

/**
 * Forwards every call unchanged to STBluetoothCardReader. The handler given to the constructor is
 * passed straight to that reader.
 */
public class XTBlueReaderHelper{
    private STBluetoothCardReader bluecardreader;
    private Context  context;
    private Handler UiHandler;
    public XTBlueReaderHelper(Context context, Handler uiHandler) {
		super();
		this.context = context;
		UiHandler = uiHandler;
        bluecardreader=new STBluetoothCardReader(uiHandler,context);
	}
    
    public void read(){
    	bluecardreader.readCard();
    }
    
    public boolean registerBlueCard(String mac){
    	return bluecardreader.registerBlueCard(mac);
    }
    
	public void setTheServer(String ip, int port) {
		bluecardreader.setTheServer(ip, port);
	}

	public boolean cardPowerOn(){
		return bluecardreader.cardPowerOn();
	}
	public byte[] transmitCard(byte[] apdu){
		return bluecardreader.transmitCard(apdu);
	}
	
	public void cardPowerOff(){
		bluecardreader.cardPowerOff();
	}
    
    public String readCardInfo(){
    	return bluecardreader.readCardInfo();
    }

	public String writeScaleCard(String iccid,String newICCID,String message){
		return bluecardreader.writeScaleCard(iccid,newICCID,message);
	}
}
