/*
 * Wraps a single BCardRead that is built once in the constructor. XtNfcReader uses it to register
 * a Bluetooth address and then calls read.
 */
package cn.jalrenix.plugin;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.mediator.BCardRead;

/**
 * Forwards every call unchanged to BCardRead. The handler given to the constructor is
 * passed straight to that reader.
 */
public class XTBlueReaderHelper{
    private BCardRead bluecardreader;
    private Context  context;
    private Handler uiHandler;
    public XTBlueReaderHelper(Context context, Handler uiHandler) {
		super();
		this.context = context;
		this.uiHandler = uiHandler;
        bluecardreader=new BCardRead(uiHandler,context);
	}
    
    /**
     * Calls readCard; XtNfcReader calls it only after registerBlueCard has returned true.
     */
    public void read(){
    	bluecardreader.readCard();
    }
    
    public boolean registerBlueCard(String mac){
    	return bluecardreader.registerBlueCard(mac);
    }
    
	public void setTheServer(String ip, int port) {
		bluecardreader.setTheServer(ip, port);
	}

	/**
	 * cardPowerOn, transmitCard and cardPowerOff pass values through without checks, so any false
	 * or null result comes straight from BCardRead.
	 */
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
